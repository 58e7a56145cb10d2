// Stand-in for ManasCore's RaceAPI: the race registry and each player's race.
package io.github.manasmods.manascore.race.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_2960;
import net.minecraft.class_746;

public final class RaceAPI {
  private static final Map<class_2960, ManasRace> REGISTRY = new LinkedHashMap<>();
  private static final Map<class_746, RaceStorage> STORAGES = new HashMap<>();

  private RaceAPI() {}

  public static Map<class_2960, ManasRace> getRaceRegistry() {
    return REGISTRY;
  }

  public static RaceStorage getRaceFrom(class_746 player) {
    return STORAGES.computeIfAbsent(player, key -> new RaceStorage());
  }

  public static final class RaceStorage {
    private ManasRaceInstance race;

    public Optional<ManasRaceInstance> getRace() {
      return Optional.ofNullable(race);
    }

    public void setRace(ManasRaceInstance race) {
      this.race = race;
    }
  }
}
