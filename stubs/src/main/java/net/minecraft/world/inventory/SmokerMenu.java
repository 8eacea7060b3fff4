// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeType;

public class SmokerMenu extends AbstractFurnaceMenu {
    public SmokerMenu(int containerId, Container container, ContainerData data) {
        super(MenuType.SMOKER, RecipeBookType.SMOKER, containerId, container, data);
    }

    public SmokerMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(MenuType.SMOKER, RecipeType.SMOKING, RecipeBookType.SMOKER, containerId, inventory, container, data);
    }
}
