/*
 * Adds a race evolution tree to the evolution screen: a toggle button drawn inside the screen and,
 * when toggled on, a side panel to its left that a RaceEvolutionTreePanel fills and takes input
 * for. Hooks run after the screen's init, at the end of its background render, and at the start of
 * click, drag and scroll handling. Whenever the panel consumes an event, it sets a true return
 * value, which cancels the screen's own handler. Opening slides the screen's origin, center and
 * widgets right so screen and panel sit centered together, and closing slides them back.
 */
package com.dalnozo.mixin.client;

import com.dalnozo.TensuraEvolutionUiMod;
import com.dalnozo.client.RaceEvolutionTreePanel;

import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EvolutionScreen.class)
public abstract class EvolutionScreenMixin extends SimpleScreen {
  private static final class_2960 RACE_SIDE_PANEL =
      class_2960.method_60655(
          TensuraEvolutionUiMod.MOD_ID,
          "textures/gui/evolution/race_side_panel.png");
  private static final class_2960 RACE_TREE_BUTTON =
      class_2960.method_60655(
          TensuraEvolutionUiMod.MOD_ID,
          "textures/gui/evolution/race_tree_button.png");
  private static final int EVOLUTION_SCREEN_WIDTH = 256;
  private static final int EVOLUTION_SCREEN_HEIGHT = 163;
  private static final int TREE_BUTTON_X = 8;
  private static final int TREE_BUTTON_Y = 112;
  private static final int TREE_BUTTON_WIDTH = 14;
  private static final int TREE_BUTTON_HEIGHT = 15;
  private static final int TREE_BUTTON_TEXTURE_WIDTH = 16;
  private static final int TREE_BUTTON_TEXTURE_HEIGHT = 32;
  private static final int TREE_BUTTON_DEFAULT_V = 0;
  /**
   * The texture is 32 tall with two 16-high frames stacked vertically, so the hovered frame starts
   * at V 16.
   */
  private static final int TREE_BUTTON_HOVERED_V = 16;
  /**
   * The panel's left edge sits this many pixels left of the screen's left edge; with a width of
   * 112 its right edge lands at guiLeft + 1.
   */
  private static final int SIDE_PANEL_ATTACH_X = 111;
  private static final int EVOLUTION_SCREEN_ATTACH_X = 0;
  private static final int SIDE_PANEL_Y_OFFSET = 20;
  private static final int SIDE_PANEL_WIDTH = 112;
  private static final int SIDE_PANEL_HEIGHT = 143;

  /**
   * Holds the tree's view state across frames; it is reset on every init.
   */
  private final RaceEvolutionTreePanel trepu$treePanel = new RaceEvolutionTreePanel();
  private boolean trepu$treePanelOpen;
  /**
   * Pixels the screen is currently slid right; each toggle moves widgets by the difference to the
   * target, so repeated opens do not stack.
   */
  private int trepu$layoutShift;

  protected EvolutionScreenMixin(final class_2561 title, final int width, final int height) {
    super(title, width, height);
  }

  @Inject(
      method = "method_25426",
      at =
          @At(
              value = "INVOKE",
              target = "Lio/github/manasmods/tensura/client/screen/templates/SimpleScreen;method_25426()V",
              shift = At.Shift.AFTER))
  private void trepu$resetTreePanel(final CallbackInfo ci) {
    // The shift is zeroed without moving anything, so the next toggle measures its delta from the
    // positions this init left.
    this.trepu$treePanel.resetView();
    this.trepu$treePanelOpen = false;
    this.trepu$layoutShift = 0;
  }

  @Inject(method = "method_25420", at = @At("TAIL"))
  private void trepu$renderRaceSidePanel(
      final class_332 graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick,
      final CallbackInfo ci) {
    // With no tree, closing here also slides a shifted layout back to its unshifted place.
    if (!this.trepu$treePanel.hasTree()) {
      this.trepu$setTreePanelOpen(false);
      return;
    }

    trepu$renderRaceTreeButton(graphics, mouseX, mouseY);

    if (!this.trepu$treePanelOpen) {
      return;
    }

    final int panelX = trepu$getPanelX();
    final int panelY = trepu$getPanelY();
    // Draws the 112 by 143 top-left region of a 256 by 256 panel texture.
    graphics.method_25290(
        RACE_SIDE_PANEL,
        panelX,
        panelY,
        0.0F,
        0.0F,
        SIDE_PANEL_WIDTH,
        SIDE_PANEL_HEIGHT,
        256,
        256);
    this.trepu$treePanel.render(graphics, this.field_22793, panelX, panelY, mouseX, mouseY);
  }

  @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
  private void trepu$mouseClicked(
      final double mouseX,
      final double mouseY,
      final int button,
      final CallbackInfoReturnable<Boolean> cir) {
    if (!this.trepu$treePanel.hasTree()) {
      this.trepu$treePanelOpen = false;
      return;
    }

    // Button 0 is the left mouse button; the toggle is checked before the panel so it works
    // whether the panel is open or closed.
    if (button == 0 && trepu$isMouseOverRaceTreeButton(mouseX, mouseY)) {
      this.trepu$setTreePanelOpen(!this.trepu$treePanelOpen);
      ScreenHelper.clicked();
      // Returning true here cancels the screen's own click handling for this press.
      cir.setReturnValue(true);
      return;
    }

    if (!this.trepu$treePanelOpen) {
      return;
    }

    if (this.trepu$treePanel.mouseClicked(
        mouseX, mouseY, button, trepu$getPanelX(), trepu$getPanelY())) {
      cir.setReturnValue(true);
    }
  }

  private void trepu$setTreePanelOpen(final boolean open) {
    // Opening targets 56, the combined-center shift, and closing targets 0, so opening from 0
    // gives delta 56 and closing gives -56.
    final int targetShift = open ? trepu$getCombinedCenterShift() : EVOLUTION_SCREEN_ATTACH_X;
    final int delta = targetShift - this.trepu$layoutShift;
    if (delta != 0) {
      this.guiLeft += delta;
      this.guiCenterX += delta;
      // Only class_339 children are moved; other children keep their position.
      for (final class_364 child : this.method_25396()) {
        if (child instanceof class_339 widget) {
          widget.method_46421(widget.method_46426() + delta);
        }
      }
      this.trepu$layoutShift = targetShift;
    }
    this.trepu$treePanelOpen = open;
  }

  // Horizontal shift that centers the screen together with the side panel.
  private static int trepu$getCombinedCenterShift() {
    // Worked values: panel spans -111 to 1, the combined span is -111 to 256 (367 wide), and (256
    // + 111 - 256) / 2 = 55.5.
    final int sidePanelLeft = EVOLUTION_SCREEN_ATTACH_X - SIDE_PANEL_ATTACH_X;
    final int sidePanelRight = sidePanelLeft + SIDE_PANEL_WIDTH;
    final int combinedLeft = Math.min(EVOLUTION_SCREEN_ATTACH_X, sidePanelLeft);
    final int combinedRight = Math.max(EVOLUTION_SCREEN_WIDTH, sidePanelRight);
    // Math.round turns 55.5 into 56, so the pair is centered within half a pixel.
    return Math.round((EVOLUTION_SCREEN_WIDTH - combinedLeft - combinedRight) / 2.0F);
  }

  @Inject(method = "method_25403", at = @At("HEAD"), cancellable = true)
  private void trepu$mouseDragged(
      final double mouseX,
      final double mouseY,
      final int button,
      final double dragX,
      final double dragY,
      final CallbackInfoReturnable<Boolean> cir) {
    if (!this.trepu$treePanelOpen || !this.trepu$treePanel.hasTree()) {
      return;
    }

    // The panel position is recomputed on each event, so it follows any slide made by a toggle.
    if (this.trepu$treePanel.mouseDragged(
        mouseX, mouseY, button, dragX, dragY, trepu$getPanelX(), trepu$getPanelY())) {
      cir.setReturnValue(true);
    }
  }

  @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
  private void trepu$mouseScrolled(
      final double mouseX,
      final double mouseY,
      final double deltaX,
      final double deltaY,
      final CallbackInfoReturnable<Boolean> cir) {
    if (!this.trepu$treePanelOpen || !this.trepu$treePanel.hasTree()) {
      return;
    }

    // Only the vertical scroll amount is forwarded; horizontal scroll is ignored by the panel.
    if (this.trepu$treePanel.mouseScrolled(
        mouseX, mouseY, deltaY, trepu$getPanelX(), trepu$getPanelY())) {
      cir.setReturnValue(true);
    }
  }

  private void trepu$renderRaceTreeButton(
      final class_332 graphics, final int mouseX, final int mouseY) {
    // Hover uses the same half-open bounds as click detection, so the highlight matches the
    // clickable area.
    final int sourceV =
        trepu$isMouseOverRaceTreeButton(mouseX, mouseY)
            ? TREE_BUTTON_HOVERED_V
            : TREE_BUTTON_DEFAULT_V;
    graphics.method_25293(
        RACE_TREE_BUTTON,
        guiLeft + TREE_BUTTON_X,
        guiTop + TREE_BUTTON_Y,
        TREE_BUTTON_WIDTH,
        TREE_BUTTON_HEIGHT,
        0.0F,
        sourceV,
        TREE_BUTTON_TEXTURE_WIDTH,
        16,
        TREE_BUTTON_TEXTURE_WIDTH,
        TREE_BUTTON_TEXTURE_HEIGHT);
  }

  private boolean trepu$isMouseOverRaceTreeButton(final double mouseX, final double mouseY) {
    final int left = guiLeft + TREE_BUTTON_X;
    final int top = guiTop + TREE_BUTTON_Y;
    // Bounds are inclusive on the left and top and exclusive on the right and bottom: with guiLeft
    // 100, x from 108 up to but not including 122 counts.
    return mouseX >= left
        && mouseX < left + TREE_BUTTON_WIDTH
        && mouseY >= top
        && mouseY < top + TREE_BUTTON_HEIGHT;
  }

  private int trepu$getPanelX() {
    // Computed from guiLeft, so it already includes the current layout shift.
    return guiLeft + EVOLUTION_SCREEN_ATTACH_X - SIDE_PANEL_ATTACH_X;
  }

  private int trepu$getPanelY() {
    // The panel starts 20 pixels below the screen's top.
    return guiTop + SIDE_PANEL_Y_OFFSET;
  }
}
