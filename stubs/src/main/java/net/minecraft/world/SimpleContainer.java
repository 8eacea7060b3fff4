// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A plain container over a list of stacks. */
public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    public SimpleContainer(ItemStack... stacks) {
        this.items = new ArrayList<>(List.of(stacks));
    }

    @Override public int getContainerSize() { return items.size(); }

    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(items, slot, amount); }

    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

    /**
     * The game's SimpleContainer also trims the stack to the slot's maximum size and marks itself
     * changed; this stub stores the stack as given.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    /**
     * The game's version notifies registered listeners here; this stub keeps no listeners and does
     * nothing.
     */
    @Override public void setChanged() {
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void clearContent() { Collections.fill(items, ItemStack.EMPTY); }

    public List<ItemStack> getItems() { return items; }
}
