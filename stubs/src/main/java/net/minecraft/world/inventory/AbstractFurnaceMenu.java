// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace-like menu: input, fuel and result slot over a container. */
public abstract class AbstractFurnaceMenu extends RecipeBookMenu {
    private final Container container;
    private final ContainerData data;
    private final RecipeBookType recipeBookType;

    protected AbstractFurnaceMenu(MenuType<?> menuType, RecipeBookType recipeBookType, int containerId,
                                  Container container, ContainerData data) {
        super(menuType, containerId);
        this.recipeBookType = recipeBookType;
        this.container = container;
        this.data = data;
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new Slot(container, 2, 116, 35));
        addDataSlots(data);
    }

    @Override
    public RecipeBookType getRecipeBookType() {
        return recipeBookType;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    // The player's level, shadowed by b7_survival's furnace menu mixin and accessor.
    protected Level level;
}
