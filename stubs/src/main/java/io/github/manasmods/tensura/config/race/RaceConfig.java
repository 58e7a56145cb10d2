// Stand-in for Tensura's race config: the health a race adds.
package io.github.manasmods.tensura.config.race;

public final class RaceConfig {
  private RaceConfig() {}

  public static class Default {
    private final double maxHealth;
    private final double maxSpiritualHealth;

    public Default(double maxHealth, double maxSpiritualHealth) {
      this.maxHealth = maxHealth;
      this.maxSpiritualHealth = maxSpiritualHealth;
    }

    public double getMaxHealth() {
      return maxHealth;
    }

    public double getMaxSpiritualHealth() {
      return maxSpiritualHealth;
    }
  }
}
