// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** A loot entry over an item tag: expanded, each item of the tag is a pick of the entry's weight. */
public class TagEntry extends LootPoolSingletonContainer {
    private final int weight;
    private final boolean expand;

    /** A tag entry whose tag is not named (it yields nothing). */
    public TagEntry(int weight) {
        this(null, weight, false);
    }

    public TagEntry(TagKey<Item> tag, int weight, boolean expand) {
        this.tag = tag;
        this.weight = weight;
        this.expand = expand;
    }

    @Override
    public int getWeight(float luck) { return weight; }

    /** Not expanded, the entry yields one of each item of the tag. */
    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) {
        if (tag == null) return;
        for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) output.accept(new ItemStack(item.value()));
    }

    @Override
    public boolean expand(LootContext context, Consumer<LootPoolEntry> output) {
        if (!expand || tag == null) return super.expand(context, output);
        for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            output.accept(new LootItem(new ItemStack(item.value()), weight));
        }
        return true;
    }

    // The entry's item tag, read by b7_survival's vehicle magazine accessor.
    private final TagKey<Item> tag;
}
