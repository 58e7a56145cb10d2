// Stand-in for Minecraft's Element (intermediary class_364): a screen's child.
package net.minecraft;

public interface class_364 {}
