// Stand-in for Minecraft's ComponentType (intermediary class_9331): the key of a stack's data component.
package net.minecraft;

public final class class_9331<T> {}
