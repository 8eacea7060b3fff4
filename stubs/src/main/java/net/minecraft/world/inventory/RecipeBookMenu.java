// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

public abstract class RecipeBookMenu extends AbstractContainerMenu {
    protected RecipeBookMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    public abstract RecipeBookType getRecipeBookType();

    public enum PostPlaceAction {
        NOTHING,
        PLACE_GHOST_RECIPE
    }
}
