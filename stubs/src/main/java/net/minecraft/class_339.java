// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a widget at an x position.
package net.minecraft;

public class class_339 implements class_364 {
  private int x;

  public class_339(int x) {
    this.x = x;
  }

  public void method_46421(int x) {
    this.x = x;
  }

  public int method_46426() {
    return x;
  }
}
