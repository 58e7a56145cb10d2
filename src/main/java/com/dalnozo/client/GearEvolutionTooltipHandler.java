/*
 * Adds a tooltip line showing how much EP a gear stack still needs to evolve, and into what.
 * appendTooltip resolves a target from the level's gear-existence registry, falling back to the
 * stack's EVOLUTION and MAX_EP components. It then formats the remaining EP and the target's name
 * into a translatable line placed after Tensura's gear EP line.
 */
package com.dalnozo.client;

import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9331;

public final class GearEvolutionTooltipHandler {
  private static final String TENSURA_GEAR_EP_TOOLTIP = "tooltip.tensura.gear_durability_EP";
  private static final String EVOLUTION_REMAINING_TOOLTIP =
      "tooltip.dalnozo.gear_evolution_remaining";

  private GearEvolutionTooltipHandler() {}

  public static void appendTooltip(
      class_1799 stack, class_1937 level, List<class_2561> tooltip) {
    class_9331<Double> epComponent = TensuraDataComponents.EP.get();
    // Stacks without EP data get no line, even when they have an evolution target.
    if (stack.method_7960() || !stack.method_57826(epComponent)) {
      return;
    }

    EvolutionTarget target = findEvolutionTarget(stack, level);
    if (target == null) {
      return;
    }

    double currentEP = stack.method_57825(epComponent, 0.0);
    // Rounds the gap up and clamps it at zero: maxEP 1000 with current 250.4 gives 750, and
    // current 1200 gives 0 rather than a negative count.
    long remainingEP = Math.max(0L, (long) Math.ceil(target.maxEP() - currentEP));
    class_2561 line =
        class_2561.method_43469(
                EVOLUTION_REMAINING_TOOLTIP,
                remainingEP,
                getTargetName(target.evolution()))
            .method_27692(class_124.field_1065);

    // Insert right after Tensura's EP line when present.
    int gearEpIndex = findGearEpTooltipIndex(tooltip);
    // With the EP line at index 3 the new line goes to index 4; without it, to index 2, or to the
    // end when the list has fewer than two lines.
    tooltip.add(gearEpIndex >= 0 ? gearEpIndex + 1 : Math.min(2, tooltip.size()), line);
  }

  private static EvolutionTarget findEvolutionTarget(
      class_1799 stack, class_1937 level) {
    // Registry data takes priority over the stack's own components.
    EvolutionTarget registryTarget = findRegistryEvolutionTarget(stack, level);
    if (registryTarget != null) {
      return registryTarget;
    }

    class_2960 evolution =
        stack.method_57824(TensuraDataComponents.EVOLUTION.get());
    Double maxEP = stack.method_57824(TensuraDataComponents.MAX_EP.get());
    // Both components are required, and a non-positive max means there is no usable target.
    if (evolution == null || maxEP == null || maxEP <= 0.0) {
      return null;
    }
    return new EvolutionTarget(maxEP, evolution);
  }

  private static EvolutionTarget findRegistryEvolutionTarget(
      class_1799 stack, class_1937 level) {
    if (level == null) {
      return null;
    }

    class_2378<GearExistenceData> registry;
    // A missing registry throws here; returning null lets the caller fall back to the stack
    // components.
    try {
      registry = level.method_30349().method_30530(TensuraCustomData.GEAR_EXISTENCE);
    } catch (IllegalArgumentException | IllegalStateException exception) {
      return null;
    }

    class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
    // Scans linearly on every call; the first entry for this item with an evolution and a positive
    // maxEP wins.
    for (GearExistenceData data : registry) {
      if (itemId.equals(data.gear())
          && data.evolution().isPresent()
          && data.maxEP() > 0) {
        return new EvolutionTarget(data.maxEP(), data.evolution().get());
      }
    }
    return null;
  }

  private static int findGearEpTooltipIndex(List<class_2561> tooltip) {
    for (int index = 0; index < tooltip.size(); index++) {
      // Matches only lines built from that exact translation key, whatever their arguments.
      if (tooltip.get(index).method_10851() instanceof class_2588 contents
          && TENSURA_GEAR_EP_TOOLTIP.equals(contents.method_11022())) {
        return index;
      }
    }
    return -1;
  }

  private static class_2561 getTargetName(class_2960 evolution) {
    class_1792 item = class_7923.field_41178.method_10223(evolution);
    // A lookup that yields class_1802.field_8162 for a different id means the id is unregistered,
    // so the raw id text is shown instead.
    if (item == class_1802.field_8162
        && !evolution.equals(class_7923.field_41178.method_10221(class_1802.field_8162))) {
      return class_2561.method_43470(evolution.toString());
    }
    return item.method_7854().method_7964();
  }

  private record EvolutionTarget(double maxEP, class_2960 evolution) {}
}
