// Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455): the registries a level holds.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5455 {
  private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

  public <T> class_5455 add(class_5321<class_2378<T>> key, class_2378<T> registry) {
    registries.put(key, registry);
    return this;
  }

  @SuppressWarnings("unchecked")
  public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
    class_2378<E> registry = (class_2378<E>) registries.get(key);
    if (registry == null) {
      throw new IllegalStateException("Missing registry: " + key);
    }
    return registry;
  }
}
