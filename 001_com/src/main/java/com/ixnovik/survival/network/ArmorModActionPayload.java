/*
 * Carries a client request to install a mod into, or remove one from, a humanoid armor piece, in
 * one of two forms. A legacy request has container id -1 and two empty stacks. A strict request
 * has a container id in 0–32767 and non-empty snapshots of the target armor and the source item.
 * The codec writes container id, action, slot, index and the two optional stacks in that order,
 * and decodes through the canonical constructor, so a received packet passes the same checks as
 * one built locally. Stacks are copied on construction and on every read.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Client-to-server request to install or remove one armor mod.
 * Legacy no-snapshot requests use container -1.
 * Strict requests identify a container and carry target/source snapshots.
 */
public record ArmorModActionPayload(int containerId, Action action, EquipmentSlot armorSlot, int index,
        ItemStack expectedArmor, ItemStack expectedSource) implements CustomPacketPayload {

    public static final int LEGACY_CONTAINER_ID = -1;
    public static final Type<ArmorModActionPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("armor_mod_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorModActionPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                // Action and slot travel as explicit wire ids rather than ordinals, so reordering
                // either enum leaves the format unchanged.
                buffer.writeVarInt(payload.containerId);
                buffer.writeVarInt(payload.action.wireId());
                buffer.writeVarInt(armorSlotWireId(payload.armorSlot));
                buffer.writeVarInt(payload.index);
                // The optional codec carries empty stacks, which legacy requests need.
                ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.encode(buffer, payload.expectedArmor);
                ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.encode(buffer, payload.expectedSource);
            }, buffer -> new ArmorModActionPayload(buffer.readVarInt(),
                    Action.fromWireId(buffer.readVarInt()), armorSlotFromWireId(buffer.readVarInt()),
                    buffer.readVarInt(), ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.decode(buffer),
                    ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.decode(buffer)));

    public ArmorModActionPayload {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(armorSlot, "armorSlot");
        Objects.requireNonNull(expectedArmor, "expectedArmor");
        Objects.requireNonNull(expectedSource, "expectedSource");
        // Called only for its exception: HEAD, CHEST, LEGS and FEET pass, and any other slot
        // throws.
        armorSlotWireId(armorSlot); // rejects permitted non-humanoid EquipmentSlot values
        if (index < 0 || index > 255) throw new IllegalArgumentException("mod action index must be between 0 and 255");
        // A request is legacy only when all three markers hold. A -1 id with a non-empty snapshot
        // counts as strict and then fails the range check.
        boolean legacy = containerId == LEGACY_CONTAINER_ID
                && expectedArmor.isEmpty() && expectedSource.isEmpty();
        if (!legacy && (containerId < 0 || containerId > Short.MAX_VALUE)) {
            throw new IllegalArgumentException("containerId must be between 0 and 32767");
        }
        // A strict request needs both snapshots; a single empty stack is rejected, not read as
        // legacy.
        if (!legacy && (expectedArmor.isEmpty() || expectedSource.isEmpty())) {
            throw new IllegalArgumentException("strict armor-mod requests require target and source snapshots");
        }
        // Reassigning the compact-constructor parameters stores copies, detaching the record from
        // the caller's stacks.
        expectedArmor = expectedArmor.copy();
        expectedSource = expectedSource.copy();
    }

    /** Builds a legacy request without snapshots. */
    public ArmorModActionPayload(Action action, EquipmentSlot armorSlot, int index) {
        this(LEGACY_CONTAINER_ID, action, armorSlot, index, ItemStack.EMPTY, ItemStack.EMPTY);
    }

    /** Builds a strict inventory install request with target and source snapshots. */
    public static ArmorModActionPayload install(int containerId, EquipmentSlot armorSlot, int index,
            ItemStack expectedArmor, ItemStack expectedSource) {
        return new ArmorModActionPayload(containerId, Action.INSTALL_FROM_INVENTORY,
                armorSlot, index, expectedArmor, expectedSource);
    }

    /** Builds a strict installed-mod extraction request with target and installed-mod snapshots. */
    public static ArmorModActionPayload remove(int containerId, EquipmentSlot armorSlot, int index,
            ItemStack expectedArmor, ItemStack expectedSource) {
        return new ArmorModActionPayload(containerId, Action.REMOVE_TO_INVENTORY,
                armorSlot, index, expectedArmor, expectedSource);
    }

    /**
     * Given the constructor's checks, this is true exactly for strict requests.
     */
    public boolean hasExpectedState() {
        return containerId >= 0 && !expectedArmor.isEmpty() && !expectedSource.isEmpty();
    }

    /**
     * Returns a fresh copy on each call, so changing the result leaves the record untouched.
     */
    public ItemStack expectedArmor() {
        return expectedArmor.copy();
    }

    public ItemStack expectedSource() {
        return expectedSource.copy();
    }

    public enum Action {
        INSTALL_FROM_INVENTORY(0),
        REMOVE_TO_INVENTORY(1);

        private final int wireId;

        Action(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        /**
         * Any id other than 0 or 1 throws, so decoding that packet fails.
         */
        public static Action fromWireId(int wireId) {
            return switch (wireId) {
                case 0 -> INSTALL_FROM_INVENTORY;
                case 1 -> REMOVE_TO_INVENTORY;
                default -> throw new IllegalArgumentException("invalid armor modification action");
            };
        }
    }

    public static int armorSlotWireId(EquipmentSlot armorSlot) {
        return switch (armorSlot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            default -> throw new IllegalArgumentException("armor modification requires a humanoid armor slot");
        };
    }

    /**
     * Reverses armorSlotWireId; ids outside 0–3 throw.
     */
    public static EquipmentSlot armorSlotFromWireId(int wireId) {
        return switch (wireId) {
            case 0 -> EquipmentSlot.HEAD;
            case 1 -> EquipmentSlot.CHEST;
            case 2 -> EquipmentSlot.LEGS;
            case 3 -> EquipmentSlot.FEET;
            default -> throw new IllegalArgumentException("invalid armor slot wire ID");
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
