// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.item.ItemStack;

public interface DisplayContentsFactory<T> {
    interface ForStacks<T> extends DisplayContentsFactory<T> {
        T forStack(ItemStack stack);
    }
}
