// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.level.storage.loot.LootContext;

/** A pool entry that is one weighted pick (the stand-in's container is its own pick). */
public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer implements LootPoolEntry {
    @Override
    public boolean expand(LootContext context, Consumer<LootPoolEntry> output) {
        output.accept(this);
        return true;
    }
}
