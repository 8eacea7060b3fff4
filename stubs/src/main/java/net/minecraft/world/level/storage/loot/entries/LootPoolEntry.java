// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** One weighted pick of a loot pool. */
public interface LootPoolEntry {
    int getWeight(float luck);

    void createItemStack(Consumer<ItemStack> output, LootContext context);
}
