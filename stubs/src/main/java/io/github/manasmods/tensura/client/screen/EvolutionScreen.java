// Stand-in for Tensura's evolution screen (256x163, one button): the screen methods that Tensura's declares, which
// the mod's mixin injects into.
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;

public class EvolutionScreen extends SimpleScreen {
  public EvolutionScreen() {
    super(class_2561.method_43470("Evolution"), 256, 163);
  }

  @Override
  protected void method_25426() {
    super.method_25426();
    addChild(new class_339(guiLeft + 176));
  }

  @Override
  public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    super.method_25420(context, mouseX, mouseY, delta);
  }

  @Override
  public boolean method_25402(double mouseX, double mouseY, int button) {
    return super.method_25402(mouseX, mouseY, button);
  }

  @Override
  public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
    return super.method_25403(mouseX, mouseY, button, dragX, dragY);
  }

  @Override
  public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
    return super.method_25401(mouseX, mouseY, horizontal, vertical);
  }
}
