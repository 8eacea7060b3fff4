/*
 * Snapshots a player's nine hotbar slots as a commit participant. capture copies each slot twice:
 * once as the original, and once as the working stack of a MutableSlot that StackTransferPlan can
 * fill. applyPlanned writes the working stacks back, and restoreOriginal writes the originals.
 * isCurrent and matchesOriginal compare the live hotbar with the snapshot.
 */
package com.ixnovik.survival.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Vollständiger, transaktionsfähiger Zustand der neun Schnellzugriff-Slots.
 */
final class HotbarRestockPlan implements AtomicInventoryCommit.Participant {
    private final ServerPlayer player;
    private final List<ItemStack> original;
    private final List<StackTransferPlan.MutableSlot> slots;

    private HotbarRestockPlan(
            ServerPlayer player,
            List<ItemStack> original,
            List<StackTransferPlan.MutableSlot> slots) {
        this.player = player;
        this.original = List.copyOf(original);
        this.slots = List.copyOf(slots);
    }

    static HotbarRestockPlan capture(ServerPlayer player) {
        List<ItemStack> original = new ArrayList<>(9);
        List<StackTransferPlan.MutableSlot> slots = new ArrayList<>(9);
        for (int slot = 0; slot < 9; slot++) {
            ItemStack live = player.getInventory().getItem(slot).copy();
            ItemStack accepted = live.copy();
            original.add(live);
            // Each slot accepts only items with the same item and components it held at capture.
            // An empty slot accepts nothing, so restocking never fills a free hotbar slot.
            slots.add(new StackTransferPlan.MutableSlot(
                    live,
                    candidate -> !accepted.isEmpty()
                            && ItemStack.isSameItemSameComponents(accepted, candidate),
                    ItemStack::getMaxStackSize));
        }
        return new HotbarRestockPlan(player, original, slots);
    }

    List<StackTransferPlan.MutableSlot> slots() {
        return slots;
    }

    /**
     * Built from the original stacks rather than the working ones, so items added by the plan do
     * not widen the filter.
     */
    Predicate<ItemStack> variantsPresentBeforeAction() {
        List<ItemStack> variants = original.stream()
                .filter(stack -> !stack.isEmpty())
                .toList();
        return candidate -> variants.stream()
                .anyMatch(variant -> ItemStack.isSameItemSameComponents(variant, candidate));
    }

    @Override
    public boolean isCurrent() {
        return matchesOriginal();
    }

    @Override
    public boolean matchesOriginal() {
        for (int slot = 0; slot < 9; slot++) {
            // ItemStack.matches compares item, count and components, so any change in amount
            // counts as a difference.
            if (!ItemStack.matches(original.get(slot), player.getInventory().getItem(slot))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void applyPlanned() {
        for (int slot = 0; slot < 9; slot++) {
            player.getInventory().setItem(slot, slots.get(slot).stack().copy());
            // Each written slot is read back at once; a mismatch throws, and AtomicInventoryCommit
            // then rolls back.
            if (!ItemStack.matches(slots.get(slot).stack(), player.getInventory().getItem(slot))) {
                throw new IllegalStateException("hotbar rejected planned stack");
            }
        }
        player.getInventory().setChanged();
    }

    @Override
    public boolean matchesPlanned() {
        for (int slot = 0; slot < 9; slot++) {
            if (!ItemStack.matches(slots.get(slot).stack(), player.getInventory().getItem(slot))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void restoreOriginal() {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack live = player.getInventory().getItem(slot);
            // A slot that matches neither the original nor the plan was changed by something else.
            // Rollback throws there instead of overwriting it, and the slots before it stay
            // restored.
            if (!ItemStack.matches(live, original.get(slot))
                    && !ItemStack.matches(live, slots.get(slot).stack())) {
                throw new IllegalStateException("hotbar rollback encountered another mutation");
            }
            player.getInventory().setItem(slot, original.get(slot).copy());
        }
        player.getInventory().setChanged();
    }
}
