// Stand-in for Minecraft's Identifier (intermediary class_2960): a validated namespace:path id.
package net.minecraft;

public final class class_2960 {
  private final String namespace;
  private final String path;

  private class_2960(String namespace, String path) {
    // A bad character throws IllegalArgumentException in this stub, where Minecraft throws its own
    // InvalidIdentifierException.
    if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
    }
    this.namespace = namespace;
    this.path = path;
  }

  public static class_2960 method_60655(String namespace, String path) {
    return new class_2960(namespace, path);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof class_2960 id && namespace.equals(id.namespace) && path.equals(id.path);
  }

  @Override
  public int hashCode() {
    return 31 * namespace.hashCode() + path.hashCode();
  }

  @Override
  public String toString() {
    return namespace + ":" + path;
  }
}
