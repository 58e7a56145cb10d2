// Stand-in for Minecraft's Registries (intermediary class_7923): the item registry, defaulted to air.
package net.minecraft;

public final class class_7923 {
  public static final class_2378<class_1792> field_41178 = new class_2378<>(class_1802.field_8162);

  static {
    field_41178.register(class_2960.method_60655("minecraft", "air"), class_1802.field_8162);
  }

  private class_7923() {}
}
