// Stand-in for Tensura's ScreenHelper: clicked() plays the click sound in the game; with no sound here, it counts.
package io.github.manasmods.tensura.util.client;

public final class ScreenHelper {
  public static int clicks;

  private ScreenHelper() {}

  public static void clicked() {
    clicks++;
  }
}
