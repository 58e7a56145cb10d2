// Stand-in for Tensura's SimpleScreen: a screen of a fixed size, centred at guiLeft, guiTop.
package io.github.manasmods.tensura.client.screen.templates;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public abstract class SimpleScreen extends class_437 {
  public int guiLeft;
  public int guiTop;
  public int guiCenterX;
  private final int imageWidth;
  private final int imageHeight;

  protected SimpleScreen(class_2561 title, int imageWidth, int imageHeight) {
    super(title);
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
  }

  @Override
  protected void method_25426() {
    guiLeft = (width - imageWidth) / 2;
    guiTop = (height - imageHeight) / 2;
    guiCenterX = guiLeft + imageWidth / 2;
  }
}
