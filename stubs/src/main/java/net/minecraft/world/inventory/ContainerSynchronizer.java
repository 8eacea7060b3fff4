// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Where a server menu sends what its client's copy of it should hold (the server player's connection). */
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
