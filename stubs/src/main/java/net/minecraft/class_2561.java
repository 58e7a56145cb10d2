// Stand-in for Minecraft's Text (intermediary class_2561).
package net.minecraft;

public interface class_2561 {
  class_7417 method_10851();

  String getString();

  static class_5250 method_43469(String key, Object... args) {
    return new class_5250(new class_2588(key, args));
  }

  static class_5250 method_43470(String literal) {
    return new class_5250(() -> literal);
  }

  static class_5250 method_43471(String key) {
    return method_43469(key);
  }
}
