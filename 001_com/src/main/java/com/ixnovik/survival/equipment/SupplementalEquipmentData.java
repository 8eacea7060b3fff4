/*
 * Holds the item stacks in the five supplemental slots as an immutable value with a schema version
 * and a revision counter, plus a Codec for saved data and a StreamCodec for the network. Stacks
 * are copied on the way in through the constructor and on the way out through every accessor, so
 * no caller can change a held stack. The methods withItem, withStacks and cleared return a new
 * instance with revision plus one only when the content really changes, and otherwise return this.
 * Slot order is gloves, hat liner, base layer, glove liner, socks, which matches
 * SupplementalEquipmentSlot ordinals.
 */
package com.ixnovik.survival.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Versioned immutable itemstack content for every supplemental slot. */
public record SupplementalEquipmentData(
        int schemaVersion,
        ItemStack gloves,
        ItemStack hatLiner,
        ItemStack baseLayer,
        ItemStack gloveLiner,
        ItemStack socks,
        long revision) {
    /**
     * Shared with SupplementalEquipmentState, and the constructor rejects any other value, so both
     * types move to a new schema together.
     */
    public static final int CURRENT_SCHEMA = SupplementalEquipmentState.CURRENT_SCHEMA;

    /**
     * Every field is optional: a saved map without "socks" decodes with empty socks, and one
     * without "revision" decodes at revision 0. A stored schema_version other than CURRENT_SCHEMA
     * reaches the constructor and throws there.
     */
    public static final MapCodec<SupplementalEquipmentData> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA)
                            .forGetter(SupplementalEquipmentData::schemaVersion),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("gloves", ItemStack.EMPTY)
                            .forGetter(SupplementalEquipmentData::gloves),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("hat_liner", ItemStack.EMPTY)
                            .forGetter(SupplementalEquipmentData::hatLiner),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("base_layer", ItemStack.EMPTY)
                            .forGetter(SupplementalEquipmentData::baseLayer),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("glove_liner", ItemStack.EMPTY)
                            .forGetter(SupplementalEquipmentData::gloveLiner),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("socks", ItemStack.EMPTY)
                            .forGetter(SupplementalEquipmentData::socks),
                    Codec.LONG.optionalFieldOf("revision", 0L)
                            .forGetter(SupplementalEquipmentData::revision)
            ).apply(instance, SupplementalEquipmentData::new));
    /**
     * Written by hand rather than composed, so the field order in encode and decode must stay
     * identical; schema and revision are variable-length integers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SupplementalEquipmentData> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SupplementalEquipmentData decode(RegistryFriendlyByteBuf input) {
                    // Java evaluates constructor arguments left to right, so the reads happen in
                    // wire order and line up with the record's parameter order.
                    return new SupplementalEquipmentData(
                            ByteBufCodecs.VAR_INT.decode(input),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(input),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(input),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(input),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(input),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(input),
                            ByteBufCodecs.VAR_LONG.decode(input)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, SupplementalEquipmentData value) {
                    // Reads the stack fields directly instead of through the copying accessors,
                    // because encoding only reads them; the order here must mirror decode.
                    ByteBufCodecs.VAR_INT.encode(output, value.schemaVersion());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(output, value.gloves);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(output, value.hatLiner);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(output, value.baseLayer);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(output, value.gloveLiner);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(output, value.socks);
                    ByteBufCodecs.VAR_LONG.encode(output, value.revision());
                }
            };

    /**
     * Validation runs before copying, so a bad schema or a negative revision throws before any
     * stack is touched; a null stack throws NullPointerException naming its slot.
     */
    public SupplementalEquipmentData {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported supplemental equipment schema");
        }
        if (revision < 0L) {
            throw new IllegalArgumentException("revision must be non-negative");
        }
        // Copying means later edits to the caller's stack never reach this record, and any empty
        // stack is normalised to the shared ItemStack.EMPTY.
        gloves = copy(Objects.requireNonNull(gloves, "gloves"));
        hatLiner = copy(Objects.requireNonNull(hatLiner, "hatLiner"));
        baseLayer = copy(Objects.requireNonNull(baseLayer, "baseLayer"));
        gloveLiner = copy(Objects.requireNonNull(gloveLiner, "gloveLiner"));
        socks = copy(Objects.requireNonNull(socks, "socks"));
    }

    /**
     * Starting point for a holder with nothing equipped: every slot empty and revision 0.
     */
    public static SupplementalEquipmentData empty() {
        return new SupplementalEquipmentData(
                CURRENT_SCHEMA,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                0L
        );
    }

    /** Copies every slot's stack in slot order without changing the revision. */
    public List<ItemStack> copiedStacksInSlotOrder() {
        // Index positions equal SupplementalEquipmentSlot ordinals, which withItem relies on when
        // it replaces one entry by ordinal.
        return List.of(copy(gloves), copy(hatLiner), copy(baseLayer), copy(gloveLiner), copy(socks));
    }

    /**
     * Returns only the occupied slots, still in slot order; for example, gloves and socks alone
     * give a list of two. The result is unmodifiable.
     */
    public List<ItemStack> copiedNonEmptyStacksInSlotOrder() {
        ArrayList<ItemStack> stacks = new ArrayList<>(SupplementalEquipmentSlot.values().length);
        for (ItemStack stack : copiedStacksInSlotOrder()) {
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return List.copyOf(stacks);
    }

    /**
     * The switch covers every enum constant, so a new slot constant fails to compile here until it
     * is handled.
     */
    public ItemStack item(SupplementalEquipmentSlot slot) {
        return switch (Objects.requireNonNull(slot, "slot")) {
            case GLOVES -> copy(gloves);
            case HAT_LINER -> copy(hatLiner);
            case BASE_LAYER -> copy(baseLayer);
            case GLOVE_LINER -> copy(gloveLiner);
            case SOCKS -> copy(socks);
        };
    }

    /**
     * Rebuilds the full five-entry list and replaces one index; for example, HAT_LINER has ordinal
     * 1, so index 1 is replaced. Setting a stack that matches the current one returns this
     * instance with an unchanged revision.
     */
    public SupplementalEquipmentData withItem(SupplementalEquipmentSlot slot, ItemStack stack) {
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(stack, "stack");
        ArrayList<ItemStack> stacks = new ArrayList<>(copiedStacksInSlotOrder());
        stacks.set(slot.ordinal(), copy(stack));
        return withStacks(stacks);
    }

    /** Bumps the revision when any requested slot changes. */
    public SupplementalEquipmentData withStacks(List<ItemStack> orderedStacks) {
        // The list must hold the stacks in slot order, one per SupplementalEquipmentSlot constant.
        Objects.requireNonNull(orderedStacks, "stacks");
        if (orderedStacks.size() != SupplementalEquipmentSlot.values().length) {
            throw new IllegalArgumentException("supplemental equipment requires exactly five stacks");
        }
        // An unchanged list is a no-op: revision 4 stays 4 and the same instance comes back, while
        // any difference yields a new instance at revision 5.
        if (contentMatches(orderedStacks)) {
            return this;
        }
        // The constructor copies these stacks, so the caller's list entries stay separate from the
        // result.
        return new SupplementalEquipmentData(
                CURRENT_SCHEMA,
                orderedStacks.get(0),
                orderedStacks.get(1),
                orderedStacks.get(2),
                orderedStacks.get(3),
                orderedStacks.get(4),
                revision + 1L
        );
    }

    /**
     * Clearing an already empty record returns this, so the revision moves only when something is
     * actually removed.
     */
    public SupplementalEquipmentData cleared() {
        if (isEmpty()) {
            return this;
        }
        return new SupplementalEquipmentData(
                CURRENT_SCHEMA,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                revision + 1L
        );
    }

    public boolean isEmpty() {
        return gloves.isEmpty()
                && hatLiner.isEmpty()
                && baseLayer.isEmpty()
                && gloveLiner.isEmpty()
                && socks.isEmpty();
    }

    /**
     * ItemStack.matches compares item, count and components, so two stacks of the same item that
     * differ only in count count as a change. A list of the wrong size gives false instead of
     * throwing.
     */
    public boolean contentMatches(List<ItemStack> orderedStacks) {
        if (orderedStacks.size() != SupplementalEquipmentSlot.values().length) {
            return false;
        }
        // Compares the raw fields without copying, since nothing here is modified.
        List<ItemStack> current = List.of(gloves, hatLiner, baseLayer, gloveLiner, socks);
        for (int index = 0; index < current.size(); index++) {
            if (!ItemStack.matches(current.get(index), orderedStacks.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * These accessors replace the record's implicit ones so that callers always get a copy, never
     * the held stack.
     */
    public ItemStack gloves() {
        return copy(gloves);
    }

    public ItemStack hatLiner() {
        return copy(hatLiner);
    }

    public ItemStack baseLayer() {
        return copy(baseLayer);
    }

    public ItemStack gloveLiner() {
        return copy(gloveLiner);
    }

    public ItemStack socks() {
        return copy(socks);
    }

    /**
     * Empty stacks map to the shared EMPTY instance rather than being copied, so every empty slot
     * holds the same object.
     */
    private static ItemStack copy(ItemStack stack) {
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }
}
