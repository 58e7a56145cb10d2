// Stand-in for Tensura's EvolutionRequirement: what a race asks before a player may evolve into it.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import net.minecraft.class_2561;
import net.minecraft.class_746;

public interface EvolutionRequirement {
  class_2561 getRequirementComponent(ManasRaceInstance instance, class_746 player);
}
