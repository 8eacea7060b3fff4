// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.Identifier;

/** A loot table by id. */
public class LootTable {
    private final Identifier lootTableId;

    public LootTable(Identifier lootTableId) {
        this.lootTableId = lootTableId;
    }

    public Identifier getLootTableId() { return lootTableId; }
}
