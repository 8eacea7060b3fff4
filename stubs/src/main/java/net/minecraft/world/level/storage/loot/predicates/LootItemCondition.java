// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A condition on a loot context. */
@FunctionalInterface
public interface LootItemCondition extends Predicate<LootContext> {
}
