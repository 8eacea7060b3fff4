// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.recipebook;

import net.minecraft.world.item.crafting.Recipe;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Places a recipe book recipe's ingredients into a menu's grid. */
public class ServerPlaceRecipe<R extends Recipe<?>> {

    // The placing state shadowed by b7_survival's furnace recipe placing mixin.
    private Inventory inventory;
    private int gridWidth;
    private int gridHeight;
    private List<Slot> inputGridSlots;
    private List<Slot> slotsToClear;
}
