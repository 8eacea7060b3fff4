/*
 * Keeps an 18-slot local list mirroring a BackpackStorage snapshot. Every access first calls
 * refresh, which replaces the local contents whenever storage reports a different state.
 * Server-side mutations go through persist, which writes the list against the bound snapshot and
 * re-reads it. Client-side edits, and edits while the backpack is unusable on the client, stay
 * local.
 */
package com.ixnovik.survival.equipment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Container view over the player's backpack storage.
 *  Server-side changes are written back to the storage immediately. */
public final class PlayerBackpackContainer implements Container {
    private final Player owner;
    private final List<ItemStack> items = new ArrayList<>(BackpackContentsData.emptyItems());
    private BackpackStorage.Snapshot bound;

    public PlayerBackpackContainer(Player owner) {
        this.owner = owner;
        this.bound = BackpackStorage.read(owner);
        // An unusable snapshot is shown as empty slots rather than its stored items.
        List<ItemStack> copied = bound.usable() ? bound.items() : BackpackContentsData.emptyItems();
        for (int slot = 0; slot < items.size(); slot++) items.set(slot, copied.get(slot));
    }

    public boolean usable() { refresh(); return bound.usable(); }
    @Override public int getContainerSize() { return 18; }
    /**
     * No per-slot cap is enforced here; stack limits come from the items themselves.
     */
    @Override public int getMaxStackSize() { return Integer.MAX_VALUE; }
    @Override public boolean isEmpty() { refresh(); return items.stream().allMatch(ItemStack::isEmpty); }

    @Override public ItemStack getItem(int slot) {
        refresh();
        return valid(slot) && bound.usable() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        refresh();
        if (!valid(slot) || amount <= 0 || !bound.usable()) return ItemStack.EMPTY;
        // Splits up to amount from the stack in the list; persist runs only when something was
        // actually taken.
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) persist();
        return removed;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        refresh();
        if (!valid(slot) || !bound.usable()) return ItemStack.EMPTY;
        ItemStack removed = items.set(slot, ItemStack.EMPTY);
        if (!removed.isEmpty()) persist();
        return removed;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        refresh();
        // Out-of-range slots throw here, whereas the read and remove methods return EMPTY.
        if (!valid(slot)) throw new IndexOutOfBoundsException(slot);
        if (!bound.usable()) {
            if (!owner.level().isClientSide()) throw new IllegalStateException("backpack unavailable");
            // Client-side projection only; nothing is persisted.
            items.set(slot, stack.copy());
        } else {
            items.set(slot, stack.copy());
            persist();
        }
    }

    @Override public void setChanged() {
        // Does not refresh first; it acts on whichever snapshot is currently bound.
        switch (changeAction(owner.level().isClientSide(), bound.usable())) {
            case PERSIST -> persist();
            case STALE -> throw new IllegalStateException("stale backpack mutation");
            case PROJECTION -> { }
        }
    }

    /** Client changes are projection-only; server changes on an unusable backpack fail. */
    enum ChangeAction { PROJECTION, PERSIST, STALE }
    /**
     * Client side gives PROJECTION regardless of usability; server side gives PERSIST when usable
     * and STALE when not.
     */
    static ChangeAction changeAction(boolean clientSide, boolean usable) {
        return clientSide ? ChangeAction.PROJECTION : usable ? ChangeAction.PERSIST : ChangeAction.STALE;
    }

    @Override public boolean stillValid(Player player) {
        return player == owner && owner.isAlive() && usable();
    }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return valid(slot) && usable(); }

    @Override public void clearContent() {
        refresh();
        if (!bound.usable()) throw new IllegalStateException("backpack unavailable");
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        persist();
    }

    private void refresh() {
        BackpackStorage.Snapshot current = BackpackStorage.read(owner);
        // When storage changed, local edits that were never persisted, such as client projections,
        // are discarded and replaced by the stored contents.
        if (!current.sameState(bound)) {
            bound = current;
            List<ItemStack> copied = current.usable() ? current.items() : BackpackContentsData.emptyItems();
            for (int i = 0; i < items.size(); i++) items.set(i, copied.get(i));
        }
    }

    private void persist() {
        if (owner.level().isClientSide()) return;
        // The write is made against the bound snapshot; a rejection or a non-server player throws
        // instead of silently dropping the change.
        if (!(owner instanceof ServerPlayer serverPlayer)
                || !BackpackStorage.replaceExact(serverPlayer, bound, items))
            throw new IllegalStateException("backpack write rejected before installation");
        // Re-read so bound reflects what was just written; otherwise the next refresh would see a
        // different state and reload the list.
        bound = BackpackStorage.read(owner);
        if (!bound.usable()) throw new IllegalStateException("backpack write became unavailable");
    }

    /**
     * Matches getContainerSize's 18 slots.
     */
    private static boolean valid(int slot) { return slot >= 0 && slot < 18; }
}
