// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** A loot entry over an item tag; tags are data the stand-in does not load, so it yields nothing. */
public class TagEntry implements LootPoolEntry {
    private final int weight;

    public TagEntry(int weight) {
        this.weight = weight;
    }

    @Override
    public int getWeight(float luck) { return weight; }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) {
    }

    // The entry's item tag, read by b7_survival's vehicle magazine accessor.
    private TagKey<Item> tag;
}
