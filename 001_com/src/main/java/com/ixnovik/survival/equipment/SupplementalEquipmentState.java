/*
 * Records which stack references occupy the gloves slot and the four climate slots, together with
 * a schema version and a revision counter. Every equip call returns a new instance at revision
 * plus one. A clear call returns the same instance when the slot was already empty. The
 * constructor enforces that no stack identity sits in more than one slot, and
 * rejectAlreadyEquipped makes the equip methods fail early on the same rule.
 */
package com.ixnovik.survival.equipment;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Stack references held in the supplemental equipment slots. */
public final class SupplementalEquipmentState {
    /**
     * The only accepted schema; SupplementalEquipmentData reuses this value.
     */
    public static final int CURRENT_SCHEMA = 1;

    private final int schemaVersion;
    private final Optional<EquipmentStackReference> gloves;
    /**
     * Holds only occupied climate slots; a missing key means that slot is empty.
     */
    private final Map<ClimateSlot, EquipmentStackReference> climate;
    private final long revision;

    public SupplementalEquipmentState(
            int schemaVersion,
            Optional<EquipmentStackReference> gloves,
            Map<ClimateSlot, EquipmentStackReference> climate,
            long revision
    ) {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported supplemental equipment schema");
        }
        if (revision < 0L) {
            throw new IllegalArgumentException("revision must be non-negative");
        }
        this.schemaVersion = schemaVersion;
        this.gloves = Objects.requireNonNull(gloves, "gloves");
        // Copying into a fresh map keeps later changes to the caller's map out of this state; a
        // null climate map throws from putAll.
        EnumMap<ClimateSlot, EquipmentStackReference> copyMap = new EnumMap<>(ClimateSlot.class);
        copyMap.putAll(climate);
        // EnumMap accepts null values, so they must be rejected explicitly here.
        if (copyMap.containsKey(null) || copyMap.containsValue(null)) {
            throw new IllegalArgumentException("null supplemental slot");
        }
        // The gloves identity is added first, so a stack in both gloves and a climate slot is
        // caught. If the same identity sits in HAT_LINER and SOCKS, the second add returns false
        // and construction throws.
        HashSet<Object> occupants = new HashSet<>();
        gloves.ifPresent(reference -> occupants.add(reference.stackIdentity()));
        for (EquipmentStackReference reference : copyMap.values()) {
            if (!occupants.add(reference.stackIdentity())) {
                throw new IllegalArgumentException("one stack cannot occupy multiple supplemental slots");
            }
        }
        // The stored map is unmodifiable, so the climate() accessor can hand it out without
        // copying.
        this.climate = Map.copyOf(copyMap);
        this.revision = revision;
    }

    public static SupplementalEquipmentState empty() {
        return new SupplementalEquipmentState(CURRENT_SCHEMA, Optional.empty(), Map.of(), 0L);
    }

    public int schemaVersion() {
        return this.schemaVersion;
    }

    public Optional<EquipmentStackReference> gloves() {
        return this.gloves;
    }

    public Map<ClimateSlot, EquipmentStackReference> climate() {
        return this.climate;
    }

    public long revision() {
        return this.revision;
    }

    /**
     * Replaces any current gloves, but a reference that is already equipped anywhere, even in the
     * gloves slot itself, throws instead.
     */
    public SupplementalEquipmentState equipGloves(EquipmentStackReference reference) {
        rejectAlreadyEquipped(reference);
        return new SupplementalEquipmentState(
                CURRENT_SCHEMA,
                Optional.of(reference),
                this.climate,
                this.revision + 1L
        );
    }

    public SupplementalEquipmentState clearGloves() {
        return this.gloves.isEmpty() ? this : new SupplementalEquipmentState(
                CURRENT_SCHEMA,
                Optional.empty(),
                this.climate,
                this.revision + 1L
        );
    }

    /**
     * Overwrites whatever the slot held; equipping a stack that is already in any slot, including
     * this one, throws before the map is built.
     */
    public SupplementalEquipmentState equipClimate(ClimateSlot slot, EquipmentStackReference reference) {
        Objects.requireNonNull(slot, "slot");
        rejectAlreadyEquipped(reference);
        EnumMap<ClimateSlot, EquipmentStackReference> next = new EnumMap<>(ClimateSlot.class);
        next.putAll(this.climate);
        next.put(slot, reference);
        return new SupplementalEquipmentState(
                CURRENT_SCHEMA,
                this.gloves,
                next,
                this.revision + 1L
        );
    }

    public SupplementalEquipmentState clearClimate(ClimateSlot slot) {
        // Clearing an empty slot is a no-op that keeps the revision.
        if (!this.climate.containsKey(slot)) {
            return this;
        }
        EnumMap<ClimateSlot, EquipmentStackReference> next = new EnumMap<>(ClimateSlot.class);
        next.putAll(this.climate);
        next.remove(slot);
        return new SupplementalEquipmentState(
                CURRENT_SCHEMA,
                this.gloves,
                next,
                this.revision + 1L
        );
    }

    /**
     * Compares stackIdentity with equals, the same rule the constructor's occupant set uses.
     */
    private void rejectAlreadyEquipped(EquipmentStackReference reference) {
        Objects.requireNonNull(reference, "stack");
        if (this.gloves.stream().anyMatch(existing -> existing.stackIdentity().equals(reference.stackIdentity()))
                || this.climate.values().stream().anyMatch(existing -> existing.stackIdentity().equals(reference.stackIdentity()))) {
            throw new IllegalArgumentException("stack is already equipped in a supplemental slot");
        }
    }
}
