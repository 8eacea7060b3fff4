// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A condition on a loot context. */
@FunctionalInterface
public interface LootItemCondition extends Predicate<LootContext> {
    /**
     * Reads a condition; conditions are data the stand-in does not evaluate, so every one read
     * holds (and none is written back).
     */
    Codec<LootItemCondition> DIRECT_CODEC = Codec.PASSTHROUGH.xmap(data -> context -> true, condition -> {
        throw new UnsupportedOperationException("The stand-in does not encode loot conditions");
    });
}
