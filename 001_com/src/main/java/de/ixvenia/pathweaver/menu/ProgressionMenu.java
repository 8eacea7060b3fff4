/*
 * The progression menu has no slots: it only marks that the progression screen is open, so that
 * tree purchases can name it by container id and the server can refuse requests from another
 * menu.
 */
package de.ixvenia.pathweaver.menu;

import de.ixvenia.pathweaver.registry.ModMenus;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ProgressionMenu extends AbstractContainerMenu {
    public ProgressionMenu(int containerId, Inventory inventory) {
        super(ModMenus.PROGRESSION.get(), containerId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }
}
