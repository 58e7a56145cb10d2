// Stand-in for Tensura's data registry keys.
package io.github.manasmods.tensura.registry.data;

import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

public final class TensuraCustomData {
  public static final class_5321<class_2378<GearExistenceData>> GEAR_EXISTENCE =
      new class_5321<>(class_2960.method_60655("tensura", "gear_existence"));

  private TensuraCustomData() {}
}
