// Stand-in for Minecraft's Registry (intermediary class_2378): values under ids, in registration order; a defaulted
// registry answers its default value for an unknown id.
package net.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> implements Iterable<T> {
  private final Map<class_2960, T> entries = new LinkedHashMap<>();
  private final T defaultValue;

  public class_2378() {
    this(null);
  }

  public class_2378(T defaultValue) {
    this.defaultValue = defaultValue;
  }

  public T register(class_2960 id, T value) {
    entries.put(id, value);
    return value;
  }

  public class_2960 method_10221(T value) {
    return entries.entrySet().stream()
        .filter(entry -> entry.getValue() == value)
        .map(Map.Entry::getKey)
        .findFirst()
        .orElse(null);
  }

  public T method_10223(class_2960 id) {
    return entries.getOrDefault(id, defaultValue);
  }

  @Override
  public Iterator<T> iterator() {
    return entries.values().iterator();
  }
}
