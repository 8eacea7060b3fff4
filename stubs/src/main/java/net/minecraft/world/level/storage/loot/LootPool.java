// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import org.apache.commons.lang3.mutable.MutableInt;

/** A pool of weighted loot entries; each roll draws one pick by weight (the stand-in rolls once). */
public class LootPool {
    private final List<LootPoolEntryContainer> entries;

    public LootPool(List<LootPoolEntryContainer> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<LootPoolEntryContainer> entries() { return entries; }

    private void addRandomItem(Consumer<ItemStack> output, LootContext context) {
        List<LootPoolEntry> picks = new ArrayList<>();
        MutableInt totalWeight = new MutableInt();
        for (LootPoolEntryContainer entry : entries) {
            entry.expand(context, pick -> {
                int weight = pick.getWeight(context.getLuck());
                if (weight > 0) {
                    picks.add(pick);
                    totalWeight.add(weight);
                }
            });
        }
        if (totalWeight.intValue() == 0 || picks.isEmpty()) return;
        if (picks.size() == 1) {
            picks.getFirst().createItemStack(output, context);
            return;
        }
        int index = context.getRandom().nextInt(totalWeight.intValue());
        for (LootPoolEntry pick : picks) {
            index -= pick.getWeight(context.getLuck());
            if (index < 0) {
                pick.createItemStack(output, context);
                return;
            }
        }
    }

    /**
     * No pool conditions are tested and no pool functions run before or after the roll, unlike the
     * game's LootPool, which checks its conditions first and applies its functions to each item it
     * makes.
     */
    public void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        addRandomItem(output, context);
    }
}
