// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;

public abstract class RecipeBookMenu extends AbstractContainerMenu {
    protected RecipeBookMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    public abstract RecipeBookType getRecipeBookType();

    /** Places a recipe's ingredients from the inventory into the grid; the stand-in places none. */
    public PostPlaceAction handlePlacement(boolean useMaxItems, boolean isCreative, RecipeHolder<?> recipe,
                                           ServerLevel level, Inventory inventory) {
        return PostPlaceAction.NOTHING;
    }

    public enum PostPlaceAction {
        NOTHING,
        PLACE_GHOST_RECIPE
    }
}
