// Stand-in for Fabric API's Event: listeners registered in phases; the invoker runs them phase by phase, a phase
// after every phase that addPhaseOrdering puts before it, else in the order of their ids.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;

public final class Event<T> {
  public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");
  private final Function<List<T>, T> invokerFactory;
  private final Map<class_2960, List<T>> phases = new HashMap<>();
  private final List<class_2960[]> orderings = new ArrayList<>();

  public Event(Function<List<T>, T> invokerFactory) {
    this.invokerFactory = invokerFactory;
    phases.put(DEFAULT_PHASE, new ArrayList<>());
  }

  public void register(T listener) {
    register(DEFAULT_PHASE, listener);
  }

  /**
   * A null phase or listener is accepted in this stub, where Fabric API throws for either.
   */
  public void register(class_2960 phase, T listener) {
    phases.computeIfAbsent(phase, id -> new ArrayList<>()).add(listener);
  }

  public void addPhaseOrdering(class_2960 first, class_2960 second) {
    phases.computeIfAbsent(first, id -> new ArrayList<>());
    phases.computeIfAbsent(second, id -> new ArrayList<>());
    orderings.add(new class_2960[] {first, second});
  }

  public T invoker() {
    List<class_2960> left = new ArrayList<>(phases.keySet());
    left.sort(Comparator.comparing(class_2960::toString));
    List<T> listeners = new ArrayList<>();
    while (!left.isEmpty()) {
      // A cycle in the orderings throws here in this stub, where Fabric API logs a warning and
      // still runs every listener.
      class_2960 next = left.stream()
          .filter(phase -> orderings.stream().noneMatch(order -> order[1].equals(phase) && left.contains(order[0])))
          .findFirst()
          .orElseThrow(() -> new IllegalStateException("Event phases are ordered in a cycle: " + left));
      left.remove(next);
      listeners.addAll(phases.get(next));
    }
    return invokerFactory.apply(listeners);
  }
}
