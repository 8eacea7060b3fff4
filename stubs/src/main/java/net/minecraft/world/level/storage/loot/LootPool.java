// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;

/** A pool of weighted loot entries. */
public class LootPool {
    private final List<LootPoolEntry> entries;

    public LootPool(List<LootPoolEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<LootPoolEntry> entries() { return entries; }

}
