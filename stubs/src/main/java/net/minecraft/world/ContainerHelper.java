// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Helpers for item lists behind containers. */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    /** Stores the stacks under "Items"; the stand-in's item stacks have no codec, so nothing is written. */
    public static void saveAllItems(ValueOutput output, List<ItemStack> items) {
        output.store("Items", null, List.copyOf(items));
    }

    public static void loadAllItems(ValueInput input, List<ItemStack> items) {
        List<ItemStack> stored = input.<List<ItemStack>>read("Items", null).orElse(List.of());
        for (int i = 0; i < items.size(); i++) items.set(i, i < stored.size() ? stored.get(i) : ItemStack.EMPTY);
    }
}
