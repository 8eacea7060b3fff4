// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world;

public interface Container {
    // added by the items stand-in (issue 8): slots and menus read and write through these
    int getContainerSize();

    net.minecraft.world.item.ItemStack getItem(int slot);

    net.minecraft.world.item.ItemStack removeItem(int slot, int amount);

    void setItem(int slot, net.minecraft.world.item.ItemStack stack);

    void setChanged();

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(net.minecraft.world.item.ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }
}
