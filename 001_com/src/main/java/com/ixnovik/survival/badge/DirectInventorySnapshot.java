/*
 * Immutable pair of item-id lists, one for direct main and hotbar slots and one for excluded
 * nested or remote items. Every id is checked as a registry id.
 */
package com.ixnovik.survival.badge;

import com.ixnovik.survival.equipment.EquipmentSelector;

import java.util.List;

/** Defensive snapshot of direct main/hotbar item IDs and excluded nested/remote item IDs. */
public record DirectInventorySnapshot(List<String> directMainAndHotbar, List<String> nestedOrRemote) {
    public DirectInventorySnapshot {
        // Lists are copied before validation, so later edits to the caller's lists cannot change
        // the snapshot. List.copyOf throws on null lists or null elements.
        List<String> direct = List.copyOf(directMainAndHotbar);
        List<String> excluded = List.copyOf(nestedOrRemote);
        direct.forEach(EquipmentSelector::validateRegistryId);
        excluded.forEach(EquipmentSelector::validateRegistryId);
        directMainAndHotbar = direct;
        nestedOrRemote = excluded;
    }

    /**
     * Used by the inventory scan and on death, where the excluded list is always empty.
     */
    public static DirectInventorySnapshot directOnly(List<String> directItems) {
        return new DirectInventorySnapshot(directItems, List.of());
    }
}
