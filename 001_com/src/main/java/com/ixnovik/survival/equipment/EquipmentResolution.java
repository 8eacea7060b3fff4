/*
 * Result of resolving an item: the chosen profile, how it was reached, and evidence text.
 */
package com.ixnovik.survival.equipment;

public record EquipmentResolution(
        EquipmentProfile profile,
        Status status,
        String evidence) {

    public enum Status {
        ACTIVE,
        STALE_PROFILE,
        INHERIT_SAFE_OPEN
    }
}
