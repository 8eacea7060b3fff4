// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.level.storage.loot.LootContext;

/** One entry of a loot pool as the data names it; expand hands on the weighted picks it stands for. */
public abstract class LootPoolEntryContainer {
    public abstract boolean expand(LootContext context, Consumer<LootPoolEntry> output);
}
