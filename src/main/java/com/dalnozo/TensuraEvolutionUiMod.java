/*
 * Holds the shared mod id used to namespace this mod's identifiers.
 */
package com.dalnozo;

public final class TensuraEvolutionUiMod {
  public static final String MOD_ID = "dalnozo";

  private TensuraEvolutionUiMod() {}
}
