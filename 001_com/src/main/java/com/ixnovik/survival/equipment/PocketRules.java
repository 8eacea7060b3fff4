/*
 * Applies insert and resize to the value records PocketInventory and RecoveryOverflow without
 * mutating them. Each operation returns new instances whose constructors recheck every invariant.
 * Resize keeps the leading entries and moves the tail into the overflow. It then compares
 * identity-to-count maps taken before and after, so a stack that is lost or duplicated makes the
 * result refuse to be built.
 */
package com.ixnovik.survival.equipment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pure capacity and conservation rules for equipment pockets. */
public final class PocketRules {
    private PocketRules() {
    }

    /**
     * Refusals are checked in the order nested container, full pocket, duplicate identity, so a
     * duplicate arriving at a full pocket reports the capacity error.
     */
    public static PocketInventory insert(PocketInventory inventory, StoredStack stack) {
        if (stack.nestedContainer()) {
            throw new IllegalArgumentException("nested containers are forbidden in equipment pockets");
        }
        if (inventory.entries().size() >= inventory.capacity()) {
            throw new IllegalStateException("pocket_capacity_reached");
        }
        if (inventory.entries().stream().anyMatch(entry -> entry.stackIdentity().equals(stack.stackIdentity()))) {
            throw new IllegalArgumentException("stack identity already present");
        }
        List<StoredStack> entries = new ArrayList<>(inventory.entries());
        // New stacks are appended after the existing ones, and this order decides which entries
        // resize keeps.
        entries.add(stack);
        return new PocketInventory(PocketInventory.CURRENT_SCHEMA, inventory.ownerStackIdentity(), inventory.capacity(), entries);
    }

    public static PocketResizeResult resize(
            PocketInventory inventory,
            int newCapacity,
            RecoveryOverflow overflow
    ) {
        if (newCapacity < 0 || newCapacity > PocketInventory.MAX_TOTAL_EQUIPMENT_SLOTS) {
            throw new IllegalArgumentException("newCapacity must be between 0 and 12");
        }
        // Snapshot taken before anything moves; building it also throws when an identity already
        // sits in both the pocket and the overflow.
        Map<String, Integer> before = inventoryCounts(inventory.entries(), overflow.entries());
        // Example: 5 entries and newCapacity 3 keep entries 0 to 2 and move entries 3 and 4;
        // growing the capacity moves nothing.
        int kept = Math.min(newCapacity, inventory.entries().size());
        // List.copyOf detaches the results from the subList views of the source list.
        List<StoredStack> retained = List.copyOf(inventory.entries().subList(0, kept));
        List<StoredStack> moved = List.copyOf(inventory.entries().subList(kept, inventory.entries().size()));
        List<StoredStack> newRecovery = new ArrayList<>(overflow.entries());
        for (StoredStack stack : moved) {
            if (newRecovery.stream().anyMatch(entry -> entry.stackIdentity().equals(stack.stackIdentity()))) {
                throw new IllegalStateException("recovery already contains moved stack identity");
            }
            newRecovery.add(stack);
        }
        PocketInventory next = new PocketInventory(
                PocketInventory.CURRENT_SCHEMA,
                inventory.ownerStackIdentity(),
                newCapacity,
                retained);
        RecoveryOverflow recovery = new RecoveryOverflow(RecoveryOverflow.CURRENT_SCHEMA, newRecovery);
        // Holds only when the same identities map to the same counts as before; a false value
        // makes the PocketResizeResult constructor throw.
        boolean verified = before.equals(inventoryCounts(next.entries(), recovery.entries()));
        return new PocketResizeResult(
                next,
                recovery,
                moved.stream().map(StoredStack::stackIdentity).toList(),
                verified);
    }

    /** Checks the cap on pocket slots across complete equipment. */
    public static void requireTotalCapacityAtMostTwelve(Collection<PocketInventory> pockets) {
        // An empty collection totals 0 and passes; the sum is checked because each capacity is
        // already bounded to 12 on its own.
        int total = pockets.stream().mapToInt(PocketInventory::capacity).sum();
        if (total > PocketInventory.MAX_TOTAL_EQUIPMENT_SLOTS) {
            throw new IllegalArgumentException("complete equipment exceeds twelve extra pocket slots");
        }
    }

    /**
     * SafeVarargs is allowed here because the method is private and static and only reads the
     * array.
     */
    @SafeVarargs
    private static Map<String, Integer> inventoryCounts(List<StoredStack>... stacks) {
        Map<String, Integer> counts = new HashMap<>();
        for (List<StoredStack> group : stacks) {
            for (StoredStack entry : group) {
                // putIfAbsent returns the earlier count when the identity was already seen in any
                // group, which signals a duplicate.
                if (counts.putIfAbsent(entry.stackIdentity(), entry.count()) != null) {
                    throw new IllegalStateException("duplicate stack identity across pocket and recovery");
                }
            }
        }
        return counts;
    }
}
