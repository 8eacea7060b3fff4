// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(int containerId, Container container, ContainerData data) {
        super(MenuType.FURNACE, RecipeBookType.FURNACE, containerId, container, data);
    }
}
