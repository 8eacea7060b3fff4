/*
 * Describes one pocket in plain values rather than game stacks: an owner identity, a capacity and
 * an ordered list of stored stacks. The compact constructor enforces every invariant, so any
 * instance, including those PocketRules builds, has the current schema and a trimmed, non-blank
 * owner. It also has a capacity of 0 to 12, no more entries than capacity, no nested containers
 * and unique stack identities.
 */
package com.ixnovik.survival.equipment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Immutable server-side pocket state. Nested containers and duplicate stack
 * identities are refused.
 */
public record PocketInventory(
        int schemaVersion,
        String ownerStackIdentity,
        int capacity,
        List<StoredStack> entries
) {
    public static final int CURRENT_SCHEMA = 1;
    /** Hard maximum of pocket slots across all equipment. */
    public static final int MAX_TOTAL_EQUIPMENT_SLOTS = 12;

    public PocketInventory {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported pocket schema");
        }
        if (ownerStackIdentity == null || ownerStackIdentity.isBlank()) {
            throw new IllegalArgumentException("ownerStackIdentity must not be blank");
        }
        // Trimmed only after the blank check, so surrounding spaces never make two owner
        // identities differ.
        ownerStackIdentity = ownerStackIdentity.trim();
        if (capacity < 0 || capacity > MAX_TOTAL_EQUIPMENT_SLOTS) {
            throw new IllegalArgumentException("capacity must be between 0 and 12");
        }
        // Copied before the size check so later changes to the caller's list cannot break the
        // invariants; a null entry makes List.copyOf throw.
        entries = List.copyOf(entries);
        if (entries.size() > capacity) {
            throw new IllegalArgumentException("pocket contents exceed capacity");
        }
        Set<String> identities = new HashSet<>();
        for (StoredStack entry : entries) {
            if (entry.nestedContainer()) {
                throw new IllegalArgumentException("nested containers are forbidden in equipment pockets");
            }
            if (!identities.add(entry.stackIdentity())) {
                throw new IllegalArgumentException("duplicate stack identity in pocket");
            }
        }
    }

    public static PocketInventory empty(String ownerStackIdentity, int capacity) {
        return new PocketInventory(CURRENT_SCHEMA, ownerStackIdentity, capacity, List.of());
    }

    /**
     * The pockets mod may be removed only while no stacks are stored.
     */
    public boolean pocketModCanBeRemoved() {
        return entries.isEmpty();
    }

    /**
     * Sums count times unit weight over all entries; an empty pocket weighs zero.
     */
    public double contentWeight() {
        return entries.stream().mapToDouble(StoredStack::totalWeight).sum();
    }
}
