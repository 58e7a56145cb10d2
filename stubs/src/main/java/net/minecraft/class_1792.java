// Stand-in for Minecraft's Item (intermediary class_1792), named by its registrant.
package net.minecraft;

public class class_1792 {
  final String name;

  /**
   * Takes a name here; Minecraft's Item takes its settings.
   */
  public class_1792(String name) {
    this.name = name;
  }

  public class_1799 method_7854() {
    return new class_1799(this);
  }

  // Stand-in for Item.TooltipContext, only a parameter type here.
  public interface class_9635 {}
}
