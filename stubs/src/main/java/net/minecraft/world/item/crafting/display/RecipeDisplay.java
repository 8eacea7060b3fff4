// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();

    default List<ItemStack> resultItems(ContextMap context) {
        return result().resolveForStacks(context);
    }
}
