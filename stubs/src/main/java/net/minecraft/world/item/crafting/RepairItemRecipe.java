// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The crafting grid's repair: two damaged items of the same kind, one each, combine into one. */
public class RepairItemRecipe {
    /** True when the grid holds exactly two items that can combine. */
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != 2) return false;
        ItemStack first = null;
        for (int index = 0; index < input.size(); index++) {
            ItemStack item = input.getItem(index);
            if (item.isEmpty()) continue;
            if (first != null) return canCombine(first, item);
            first = item;
        }
        return false;
    }

    private static boolean canCombine(ItemStack first, ItemStack second) {
        return second.is(first.getItem()) && first.getCount() == 1 && second.getCount() == 1
                && first.has(DataComponents.MAX_DAMAGE) && second.has(DataComponents.MAX_DAMAGE)
                && first.has(DataComponents.DAMAGE) && second.has(DataComponents.DAMAGE);
    }
}
