// Stand-in for Tensura's item data components: a gear stack's EP, its maximum and the item it evolves into.
package io.github.manasmods.tensura.registry.item.misc;

import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_9331;

public final class TensuraDataComponents {
  private static final class_9331<Double> EP_TYPE = new class_9331<>();
  private static final class_9331<Double> MAX_EP_TYPE = new class_9331<>();
  private static final class_9331<class_2960> EVOLUTION_TYPE = new class_9331<>();
  public static final Supplier<class_9331<Double>> EP = () -> EP_TYPE;
  public static final Supplier<class_9331<Double>> MAX_EP = () -> MAX_EP_TYPE;
  public static final Supplier<class_9331<class_2960>> EVOLUTION = () -> EVOLUTION_TYPE;

  private TensuraDataComponents() {}
}
