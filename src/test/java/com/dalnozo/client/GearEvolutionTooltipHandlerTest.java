/*
 * Checks the line the mod adds to a gear stack's tooltip, giving the EP still needed and what the
 * stack evolves into. The target and its EP come from the level's gear-existence entry when the
 * item has one (sword: 5000 into the high magisteel sword). Otherwise they come from the stack's
 * EVOLUTION and MAX_EP components (spears: 2000). The count is that maximum less the stack's EP.
 */
package com.dalnozo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import example.Example;
import io.github.manasmods.tensura.client.GearEpTooltip;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.launch.Launcher;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_5455;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GearEvolutionTooltipHandlerTest {
  @BeforeAll
  static void boot() throws Exception {
    // Gives the client a level whose registries hold the sword's gear-existence entry, and a
    // player.
    Example.setUpClient();
    Launcher.boot();
    // Registered after the mod, whose phase ordering must still put its line after this one.
    GearEpTooltip.register();
  }

  private static List<String> tooltip(class_1799 stack) {
    return Example.tooltip(stack).stream().map(class_2561::getString).toList();
  }

  private static class_1799 sword(double ep) {
    return new class_1799(Example.SWORD).set(TensuraDataComponents.EP.get(), ep);
  }

  @Test
  void goldLineWithTheEpStillNeededRightAfterTensurasEpLine() {
    // 5000 needed less 1200 held leaves 3800.
    List<class_2561> lines = Example.tooltip(sword(1200.0));

    assertEquals(List.of("Low Magisteel Sword", "EP: 1200", "3800 more EP to evolve into High Magisteel Sword"),
        lines.stream().map(class_2561::getString).toList());
    assertEquals(class_124.field_1065, ((class_5250) lines.get(2)).formatting());
  }

  @Test
  void withoutTensurasLineTheLineGoesThirdOrLast() {
    // Called directly, so Tensura's EP line is absent. With only the name present, the first line
    // (5000 − 0) is appended second. Once "a" and "b" follow it, the next line (5000 − 1000) goes
    // in at index 2, pushing them down.
    List<class_2561> lines = new ArrayList<>(List.of(class_2561.method_43470("Sword")));
    GearEvolutionTooltipHandler.appendTooltip(sword(0.0), class_310.method_1551().field_1687, lines);
    lines.addAll(List.of(class_2561.method_43470("a"), class_2561.method_43470("b")));
    GearEvolutionTooltipHandler.appendTooltip(sword(1000.0), class_310.method_1551().field_1687, lines);

    assertEquals(List.of("Sword", "5000 more EP to evolve into High Magisteel Sword",
            "4000 more EP to evolve into High Magisteel Sword", "a", "b"),
        lines.stream().map(class_2561::getString).toList());
  }

  @Test
  void targetFromTheStackComponentsWithoutARegistryEntry() {
    // Put back in finally, because later tests need the level that holds the gear-existence entry.
    class_1937 level = class_310.method_1551().field_1687;
    try {
      assertEquals("1500 more EP to evolve into Magisteel Spear",
          tooltip(Example.spear("tensura:magisteel_spear", 500.0)).get(2));
      // With a level that has no registries, the sword loses its target and gets no line, while
      // the spear still resolves from its components.
      class_310.method_1551().field_1687 = new class_1937(new class_5455());
      assertEquals(List.of("Low Magisteel Sword", "EP: 1200"), tooltip(sword(1200.0)));
      assertEquals("1500 more EP to evolve into Magisteel Spear",
          tooltip(Example.spear("tensura:magisteel_spear", 500.0)).get(2));
      class_310.method_1551().field_1687 = null;
      assertEquals("1500 more EP to evolve into Magisteel Spear",
          tooltip(Example.spear("tensura:magisteel_spear", 500.0)).get(2));
    } finally {
      class_310.method_1551().field_1687 = level;
    }
  }

  @Test
  void noLineWithoutEpOrWithoutTarget() {
    // The first stack has no EP. The second has EP but neither an entry nor EVOLUTION and MAX_EP.
    // The third has a MAX_EP of 0. None of them gets a line.
    assertEquals(List.of("Iron Spear"), tooltip(Example.spear("tensura:magisteel_spear", null)));
    assertEquals(List.of("Iron Spear", "EP: 100"),
        tooltip(new class_1799(Example.SPEAR).set(TensuraDataComponents.EP.get(), 100.0)));
    assertEquals(List.of("Iron Spear", "EP: 100"), tooltip(Example.spear("tensura:magisteel_spear", 100.0)
        .set(TensuraDataComponents.MAX_EP.get(), 0.0)));
  }

  @Test
  void zeroWhenTheEpIsPastTheMaximum() {
    // 6000 is past the 5000 maximum, so the count stops at 0 instead of going negative.
    assertEquals("0 more EP to evolve into High Magisteel Sword", tooltip(sword(6000.0)).get(2));
  }

  @Test
  void plainIdWhenTheEvolutionNamesNoItem() {
    // No item is registered under this id, so the id itself is shown; 2000 − 100 = 1900.
    assertEquals("1900 more EP to evolve into tensura:mythril_spear",
        tooltip(Example.spear("tensura:mythril_spear", 100.0)).get(2));
  }
}
