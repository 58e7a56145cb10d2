/*
 * Drives Tensura's evolution screen, loaded so the mod's mixin applies, on a 427x240 window where
 * the 256-wide screen starts at guiLeft 85. Each test sets the player's race, opens a fresh screen
 * and toggles the race tree panel with its button. It then reads the recorded draw calls back as
 * text through Example.describe. The race registry, the player's race and the config are shared by
 * all tests, so the one config change is undone in finally.
 */
package com.dalnozo.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Example;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.util.client.ScreenHelper;
import java.util.List;
import net.fabricmc.loader.launch.Launcher;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EvolutionScreenMixinTest {
  private static final String BUTTON = "dalnozo:textures/gui/evolution/race_tree_button.png";
  private static final String PANEL = "dalnozo:textures/gui/evolution/race_side_panel.png";
  /**
   * The launcher's class loader; the screen has to be loaded through it for the mixin to be
   * applied.
   */
  private static ClassLoader loader;
  private class_437 screen;

  @BeforeAll
  static void boot() throws Exception {
    Example.setUpClient();
    loader = Launcher.boot();
    Example.registerRaces();
  }

  private void open(String race) throws ReflectiveOperationException {
    Example.setRace(race);
    screen = Example.openEvolutionScreen(loader);
  }

  /**
   * Clicks inside the button's 14x15 area at guiLeft+8, guiTop+112. Returns whether the screen
   * took the click, which is false when no button is shown.
   */
  private boolean clickTreeButton() {
    return Example.clickTreeButton(screen);
  }

  private class_332 frame(int mouseX, int mouseY) {
    return Example.render(screen, mouseX, mouseY);
  }

  // The frame's tree and tooltip, without the button, the panel and the view's origin.
  private List<String> tree(int mouseX, int mouseY) {
    List<String> seen = Example.describe(frame(mouseX, mouseY));
    return seen.subList(3, seen.size());
  }

  private int guiLeft() {
    return ((SimpleScreen) screen).guiLeft;
  }

  /**
   * x of the screen's one child, added at guiLeft + 176: 85 + 176 = 261 while the panel is shut.
   */
  private int widgetX() {
    return ((class_339) screen.method_25396().get(0)).method_46426();
  }

  // Where the tree is drawn from: the view's corner less the scroll, and the zoom.
  private class_332.Call treeOrigin() {
    // Node art is the texture call whose u argument is 36. The first such call's recorded x and
    // scale are the transform the whole tree is drawn with.
    return frame(0, 0).calls.stream()
        .filter(call -> call.name().equals("texture") && call.args().get(5).equals(36))
        .findFirst().orElseThrow();
  }

  @Test
  void treeButtonOpensThePanelCentredWithTheScreenAndClosesIt() throws Exception {
    open("tensura:enlightened_human");
    int clicks = ScreenHelper.clicks;
    // guiLeft (427 − 256) / 2 = 85 and guiTop (240 − 163) / 2 = 38 put the button at 93,150. v 16
    // is its art while hovered.
    assertEquals(List.of(BUTTON + " at 93,150, texture v 0"), Example.describe(frame(0, 0)));
    assertEquals(List.of(BUTTON + " at 93,150, texture v 16"), Example.describe(frame(93, 150)));

    assertTrue(clickTreeButton());
    // Panel (112 wide, 111 left of the screen) and screen (256) span 367: both move right by 56.
    assertEquals(85 + 56, guiLeft());
    assertEquals(261 + 56, widgetX());
    // The panel's left is (427 − 367) / 2 = 30, so guiLeft is 30 + 111 = 141 and the button sits
    // at 141 + 8 = 149.
    assertEquals(List.of(BUTTON + " at 149,150, texture v 0", PANEL + " at 30,58, texture v 0"),
        Example.describe(frame(0, 0)).subList(0, 2));
    assertEquals(clicks + 1, ScreenHelper.clicks);

    assertTrue(clickTreeButton());
    assertEquals(85, guiLeft());
    assertEquals(261, widgetX());
    assertEquals(List.of(BUTTON + " at 93,150, texture v 0"), Example.describe(frame(0, 0)));
  }

  @Test
  void noButtonForDragonoidAndThePanelClosesWhenTheTreeGoesAway() throws Exception {
    open("tensura:enlightened_human");
    clickTreeButton();
    // Changing race with the panel open makes the next frame draw neither button nor panel, and
    // the screen returns to its unshifted place.
    Example.setRace("mysticism:dragonoid");
    assertEquals(List.of(), Example.describe(frame(0, 0)));
    assertEquals(85, guiLeft());
    assertEquals(261, widgetX());

    open("mysticism:dragonoid");
    assertFalse(clickTreeButton());
    assertEquals(85, guiLeft());
  }

  @Test
  void treeFromTheStartingRaceCentredOnTheCurrentRaceWithFinalRacesRanked() throws Exception {
    open("tensura:enlightened_human");
    clickTreeButton();

    // Rows are 37 apart, and the final races 77 apart (63 wide plus a gap of 14). The next races
    // come out iron, gold, diamond, not in the registered order hero, saint, sage.
    assertEquals(List.of(
        "Human at 77,0",
        "Enlightened Human at 77,37, current",
        "Hero at 0,74, next, iron",
        "Sage at 77,74, next, gold",
        "Saint at 154,74, next, diamond"), tree(0, 0));
    // The view's centre is panel left (guiLeft − 111), plus 5, plus half the 102-wide view. The
    // current node's centre is the origin plus 77 plus half its 63 width.
    int viewCentreX = guiLeft() - 111 + 5 + 102 / 2;
    assertEquals(viewCentreX, treeOrigin().x() + 77 + 63 / 2.0F, 1.0F);
  }

  @Test
  void nodeTooltipShowsStatsAndRequirementsUnderACentredTitle() throws Exception {
    open("tensura:enlightened_human");
    clickTreeButton();
    int[] human = Example.nodeOnScreen(frame(0, 0), "Human");
    int[] enlightened = Example.nodeOnScreen(frame(0, 0), "Enlightened Human");

    // Index 8 comes after the button, the panel, the view and five nodes. Human, which lies behind
    // the current race, shows only its title.
    assertEquals("tooltip: Human", Example.describe(frame(human[0], human[1])).get(8));
    // HP and SHP are the race's health plus 20 and plus 60. EP is the 20000 passed to
    // Example.race, and MP is half of that.
    assertEquals("tooltip: Enlightened Human | HP: 40 | EP: 20K | MP: 10K | SHP: 80 | " + " ".repeat(5) + "Requirements"
            + " | -> Learn a unique skill | -> Reach 20K EP",
        Example.describe(frame(enlightened[0], enlightened[1])).get(8));
  }

  @Test
  void wastelanderEvolvesIntoHumanWithItsOwnRequirements() throws Exception {
    // Wastelander is registered with no next race, so the link to Human and Human's three
    // requirements have to come from the mod.
    open("mortal_cultivation:wastelander_race");
    clickTreeButton();
    int[] human = Example.nodeOnScreen(frame(0, 0), "Human");

    assertEquals(List.of(
        "Wastelander at 77,0, current",
        "Human at 77,37, next",
        "Enlightened Human at 77,74",
        "Hero at 0,111, iron",
        "Sage at 77,111, gold",
        "Saint at 154,111, diamond",
        "tooltip: Human | HP: 20 | EP: 1K | MP: 500 | SHP: 60 | " + " ".repeat(11) + "Requirements"
            + " | -> Drink a cultivation elixir | -> Break through in your mindscape"
            + " | -> Study a cultivation manual"), tree(human[0], human[1]));
  }

  @Test
  void greaterAngelEvolvesIntoTengu() throws Exception {
    // Greater Angel is registered with no next race, yet Tengu must appear as its next. A
    // one-column tree is centred in the view at (102 − 63) / 2 = 19.
    open("mysticism:greater_angel");
    clickTreeButton();
    int[] tengu = Example.nodeOnScreen(frame(0, 0), "Tengu");

    assertEquals(List.of(
        "Angel at 19,0",
        "Greater Angel at 19,37, current",
        "Tengu at 19,74, next, diamond",
        "tooltip: Tengu | HP: 60 | EP: 80K | MP: 40K | SHP: 100 | " + " ".repeat(9) + "Requirements"
            + " | -> Fall from grace as an angel"), tree(tengu[0], tengu[1]));
  }

  @Test
  void chainLongerThanTheDepthLimitIsDrawnDownToTheLimit() throws Exception {
    for (int level = 0; level <= 21; level++) {
      Example.race("deep:level_" + level, "Level " + level, 0, 0, "deep:level_" + (level + 1));
    }
    open("deep:level_0");
    clickTreeButton();

    List<String> tree = tree(0, 0);
    // Levels 0 to 21 are chained, but only 0 to 20 are drawn: 21 rows, the last at 20 × 37 = 740.
    assertEquals(21, tree.size());
    assertEquals("Level 20 at 19,740", tree.get(20));
  }

  @Test
  void rootsFromPreviousEvolutionsWithoutStartingRacesAndRandomRacesReplacedByTheirOutcome()
      throws Exception {
    open("mysticism:beetle");
    clickTreeButton();
    // Insect is a starting race whose next races are Beetle and Mantis. It is not drawn: the tree
    // begins at Beetle.
    assertEquals(List.of("Beetle at 19,0, current, diamond"), tree(0, 0));

    ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
    List<String> startingRaces = config.Races.startingRaces;
    config.Races.startingRaces = List.of();
    try {
      open("mysticism:beetle");
      clickTreeButton();
      assertEquals(List.of("Beetle at 19,0, current, diamond"), tree(0, 0));
      open("tensura:enlightened_human");
      clickTreeButton();
      // With no starting races, the root is found back through previous evolutions and ends at
      // Wastelander.
      assertEquals("Wastelander at 77,0", tree(0, 0).get(0));
    } finally {
      config.Races.startingRaces = startingRaces;
    }
  }

  @Test
  void dragStaysWithinTheTreeAndZoomKeepsTheCursorPointAndTheWholeTreeInView() throws Exception {
    open("tensura:enlightened_human");
    clickTreeButton();
    int viewX = guiLeft() - 111 + 5;
    int[] human = Example.nodeOnScreen(frame(0, 0), "Human");

    // One scroll up zooms to 1.15 and keeps Human within 2 pixels of the cursor.
    screen.method_25401(human[0], human[1], 0, 1);
    int[] zoomed = Example.nodeOnScreen(frame(0, 0), "Human");
    assertEquals(1.15F, treeOrigin().scale(), 0.001F);
    assertEquals(human[0], zoomed[0], 2);
    assertEquals(human[1], zoomed[1], 2);

    // The tree is 217 wide: three final races of 63 and two gaps of 14.
    assertTrue(screen.method_25402(human[0], human[1], 0));
    // Dragging 500 right stops with the tree's left edge on the view's left edge. Dragging 1500
    // left stops with the tree's right edge (origin + 217 × 1.15) on the view's right edge.
    screen.method_25403(human[0] + 500, human[1], 0, 500, 0);
    assertEquals(viewX, treeOrigin().x(), 0.01F);
    screen.method_25403(human[0] - 1000, human[1], 0, -1500, 0);
    assertEquals(viewX + 102, treeOrigin().x() + 217 * 1.15F, 1.0F);

    // Zooming out stops once the 217-wide tree fits the 102-wide view, at scale 102 / 217.
    for (int step = 0; step < 20; step++) {
      screen.method_25401(human[0], human[1], 0, -1);
    }
    assertEquals(102.0F / 217, treeOrigin().scale(), 0.0001F);
  }
}
