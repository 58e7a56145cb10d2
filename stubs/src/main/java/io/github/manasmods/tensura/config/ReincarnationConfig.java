// Stand-in for Tensura's reincarnation config: the ids of the races a player may start as.
package io.github.manasmods.tensura.config;

import java.util.ArrayList;
import java.util.List;

public class ReincarnationConfig {
  public RacesCategory Races = new RacesCategory();

  public static class RacesCategory {
    public List<String> startingRaces = new ArrayList<>();
  }
}
