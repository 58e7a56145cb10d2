// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item and its data components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
  private final class_1792 item;
  private final Map<class_9331<?>, Object> components = new HashMap<>();

  public class_1799(class_1792 item) {
    this.item = item;
  }

  /**
   * Returns the stack itself in this stub, where Minecraft's ItemStack.set returns the component's
   * previous value.
   */
  public <T> class_1799 set(class_9331<T> type, T value) {
    components.put(type, value);
    return this;
  }

  public boolean method_7960() {
    return item == class_1802.field_8162;
  }

  public boolean method_57826(class_9331<?> type) {
    return components.containsKey(type);
  }

  @SuppressWarnings("unchecked")
  public <T> T method_57824(class_9331<? extends T> type) {
    return (T) components.get(type);
  }

  public <T> T method_57825(class_9331<? extends T> type, T fallback) {
    T value = method_57824(type);
    return value == null ? fallback : value;
  }

  public class_1792 method_7909() {
    return item;
  }

  public class_2561 method_7964() {
    return class_2561.method_43470(item.name);
  }
}
