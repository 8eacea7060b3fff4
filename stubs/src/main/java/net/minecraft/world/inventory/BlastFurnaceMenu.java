// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class BlastFurnaceMenu extends AbstractFurnaceMenu {
    public BlastFurnaceMenu(int containerId, Container container, ContainerData data) {
        super(MenuType.BLAST_FURNACE, RecipeBookType.BLAST_FURNACE, containerId, container, data);
    }
}
