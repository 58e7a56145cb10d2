/*
 * Registers the gear evolution tooltip handler on Fabric's item tooltip event, in its own phase
 * ordered after the default one.
 */
package com.dalnozo.fabric;

import com.dalnozo.TensuraEvolutionUiMod;
import com.dalnozo.client.GearEvolutionTooltipHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class TensuraEvolutionUiFabric implements ClientModInitializer {
  @Override
  public void onInitializeClient() {
    class_2960 tooltipPhase = class_2960.method_60655(
      TensuraEvolutionUiMod.MOD_ID, "gear_tooltip");
    // Run after the default phase so earlier tooltip lines are already present.
    ItemTooltipCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, tooltipPhase);
    // Passes the client's current level, which is null outside a world; the handler then skips the
    // registry and reads only the stack's components.
    ItemTooltipCallback.EVENT.register(
        tooltipPhase,
        (stack, context, flag, tooltip) -> GearEvolutionTooltipHandler.appendTooltip(
          stack, class_310.method_1551().field_1687, tooltip));
  }
}
