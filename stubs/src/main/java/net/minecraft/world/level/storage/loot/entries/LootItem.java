// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

/** A loot entry that yields one item. */
public class LootItem extends LootPoolSingletonContainer {
    private final ItemStack stack;
    private final int weight;

    public LootItem(ItemStack stack, int weight) {
        this.stack = stack;
        this.weight = weight;
        this.item = Holder.direct(stack.getItem());
    }

    @Override
    public int getWeight(float luck) { return weight; }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) { output.accept(stack.copy()); }

    // The entry's item, read by b7_survival's meal ingredient loot accessor.
    private final Holder<Item> item;
}
