// Stand-in for Tensura's own gear tooltip: a default-phase listener that adds the EP line of a stack carrying EP.
package io.github.manasmods.tensura.client;

import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_2561;

public final class GearEpTooltip {
  private GearEpTooltip() {}

  public static void register() {
    ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
      Double ep = stack.method_57824(TensuraDataComponents.EP.get());
      if (ep != null) {
        lines.add(class_2561.method_43469("tooltip.tensura.gear_durability_EP", Math.round(ep)));
      }
    });
  }
}
