// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();

    List<ItemStack> getItems();

    default CraftingInput asCraftInput() {
        return CraftingInput.of(getWidth(), getHeight(), getItems());
    }
}
