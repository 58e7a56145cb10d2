// Stand-in for Tensura's TensuraRace: a race's maximum base aura and magicule, and the requirements its registrant
// sets for evolving into it.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_746;

public class TensuraRace extends ManasRace {
  public final Map<EvolutionRequirement, Float> evolutionRequirements = new LinkedHashMap<>();
  private final double maxBaseAura;
  private final double maxBaseMagicule;

  public TensuraRace(class_2960 registryName, String name, double maxBaseAura, double maxBaseMagicule) {
    super(registryName, name);
    this.maxBaseAura = maxBaseAura;
    this.maxBaseMagicule = maxBaseMagicule;
  }

  public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, class_746 player) {
    return evolutionRequirements;
  }

  public double getMaxBaseAura() {
    return maxBaseAura;
  }

  public double getMaxBaseMagicule() {
    return maxBaseMagicule;
  }
}
