// Stand-in for Tensura's DefaultRace: a Tensura race with its health config.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.TensuraRace;
import net.minecraft.class_2960;

public class DefaultRace extends TensuraRace {
  private final RaceConfig.Default config;

  public DefaultRace(class_2960 registryName, String name, double maxBaseAura, double maxBaseMagicule,
      RaceConfig.Default config) {
    super(registryName, name, maxBaseAura, maxBaseMagicule);
    this.config = config;
  }

  public RaceConfig.Default getDefaultConfig() {
    return config;
  }
}
