// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container that fills from a loot table when first opened. */
public interface RandomizableContainer extends Container {
    ResourceKey<LootTable> getLootTable();
}
