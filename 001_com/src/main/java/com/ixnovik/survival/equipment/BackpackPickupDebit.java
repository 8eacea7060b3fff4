/*
 * Tracks one payment taken from an item stack through a one-way sequence: prepared, then debited,
 * then confirmed or refunded. Each step succeeds only when given the very same stack object, with
 * unchanged components and exactly the expected count. A step that fails these checks returns
 * false instead of throwing.
 */
package com.ixnovik.survival.equipment;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.ItemStack;

/** Captures the source stack and exact payment so a debit can be confirmed or refunded. */
public final class BackpackPickupDebit {
    private enum Phase {
        PREPARED,
        DEBITED,
        CONFIRMED,
        REFUNDED
    }

    private final ItemStack source;
    private final DataComponentMap liveComponents;
    private final DataComponentMap originalComponents;
    private final int originalCount;
    private final int accepted;
    private Phase phase = Phase.PREPARED;

    /**
     * accepted must be between 1 and the stack count. For a stack of 16 paying 5, debitExact
     * expects a count of 16, and confirmExact or refundRejected expect 11.
     */
    public BackpackPickupDebit(ItemStack source, int accepted) {
        if (source.isEmpty() || accepted <= 0 || accepted > source.getCount()) {
            throw new IllegalArgumentException("package payment quantity");
        }
        this.source = source;
        this.liveComponents = source.getComponents();
        this.originalComponents = source.copy().getComponents();
        this.originalCount = source.getCount();
        this.accepted = accepted;
    }

    public boolean debitExact(ItemStack probe) {
        if (phase != Phase.PREPARED || !matches(probe, originalCount)) return false;
        source.shrink(accepted);
        phase = Phase.DEBITED;
        return true;
    }

    public boolean confirmExact(ItemStack result) {
        if (phase != Phase.DEBITED || !matches(result, originalCount - accepted)) return false;
        phase = Phase.CONFIRMED;
        return true;
    }

    public boolean refundRejected(ItemStack result) {
        if (phase != Phase.DEBITED || !matches(result, originalCount - accepted)) return false;
        // Refund restores the original count instead of adding accepted back.
        source.setCount(originalCount);
        phase = Phase.REFUNDED;
        return true;
    }

    private boolean matches(ItemStack probe, int count) {
        // Components are compared against a snapshot taken from a copy at construction.
        return probe == source && liveComponents.equals(originalComponents)
                && source.getCount() == count;
    }
}
