// Stand-in for Tensura's gear-existence data: a gear item, what it evolves into and the EP that takes.
package io.github.manasmods.tensura.data.existence.gear;

import java.util.Optional;
import net.minecraft.class_2960;

public record GearExistenceData(class_2960 gear, Optional<class_2960> evolution, double maxEP) {}
