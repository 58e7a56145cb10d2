// Stand-in for ManasCore's ManasRace: a race with the next, previous and default evolutions its registrant gives
// it, as ids resolved through the race registry.
package io.github.manasmods.manascore.race.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public class ManasRace {
  public final List<class_2960> nextEvolutions = new ArrayList<>();
  public final List<class_2960> previousEvolutions = new ArrayList<>();
  public class_2960 defaultEvolution;
  private final class_2960 registryName;
  private final String name;

  public ManasRace(class_2960 registryName, String name) {
    this.registryName = registryName;
    this.name = name;
  }

  public class_2960 getRegistryName() {
    return registryName;
  }

  public class_2561 getName() {
    return class_2561.method_43470(name);
  }

  public ManasRaceInstance createDefaultInstance() {
    return new ManasRaceInstance(this);
  }
}
