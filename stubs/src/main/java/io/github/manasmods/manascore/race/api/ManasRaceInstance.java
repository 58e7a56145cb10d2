// Stand-in for ManasCore's ManasRaceInstance: a player's race, with its evolutions looked up in the race registry.
package io.github.manasmods.manascore.race.api;

import java.util.List;
import java.util.Objects;
import net.minecraft.class_2960;
import net.minecraft.class_746;

public class ManasRaceInstance {
  private final ManasRace race;

  public ManasRaceInstance(ManasRace race) {
    this.race = race;
  }

  public ManasRace getRace() {
    return race;
  }

  public class_2960 getRaceId() {
    return race.getRegistryName();
  }

  public List<ManasRace> getNextEvolutions(class_746 player) {
    return resolve(race.nextEvolutions);
  }

  public List<ManasRace> getPreviousEvolutions(class_746 player) {
    return resolve(race.previousEvolutions);
  }

  public ManasRace getDefaultEvolution(class_746 player) {
    return race.defaultEvolution == null ? null : RaceAPI.getRaceRegistry().get(race.defaultEvolution);
  }

  private static List<ManasRace> resolve(List<class_2960> ids) {
    return ids.stream().map(RaceAPI.getRaceRegistry()::get).filter(Objects::nonNull).toList();
  }
}
