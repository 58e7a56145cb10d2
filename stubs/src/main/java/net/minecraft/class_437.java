// Stand-in for Minecraft's Screen (intermediary class_437): its size, font and children, and the methods a screen
// overrides; the host sizes it with init(width, height) and calls the rest as the game does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
  public final class_327 field_22793 = new class_327();
  public int width;
  public int height;
  private final List<class_364> children = new ArrayList<>();

  protected class_437(class_2561 title) {}

  public void init(int width, int height) {
    this.width = width;
    this.height = height;
    children.clear();
    method_25426();
  }

  protected <T extends class_364> T addChild(T child) {
    children.add(child);
    return child;
  }

  public List<? extends class_364> method_25396() {
    return children;
  }

  protected void method_25426() {}

  public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

  public boolean method_25402(double mouseX, double mouseY, int button) {
    return false;
  }

  public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
    return false;
  }

  public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
    return false;
  }
}
