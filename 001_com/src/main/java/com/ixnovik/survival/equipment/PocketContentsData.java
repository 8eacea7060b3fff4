/*
 * Holds the fixed-size slot list of an armor pocket as an item data component, with a save codec
 * and a network stream codec. Every way of building one runs the compact constructor: both
 * decoders, withItem and empty. That constructor checks the schema and the 0 to 12 capacity,
 * copies each stack, and pads the list with empty stacks so it always has exactly capacity
 * entries. Accessors hand out copies. Equality and hashing compare stacks by item, components and
 * count, so two components with matching contents compare equal.
 */
package com.ixnovik.survival.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;

public record PocketContentsData(int schemaVersion, int capacity, List<ItemStack> items) {
    public static final int CURRENT_SCHEMA = 1;

    /**
     * A missing schema_version decodes as the current schema and a missing items field as an empty
     * list; a capacity outside 0 to 12 fails in the codec before the constructor runs.
     */
    private static final Codec<PocketContentsData> RAW_CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(PocketContentsData::schemaVersion),
                    ExtraCodecs.intRange(0, 12)
                            .fieldOf("capacity").forGetter(PocketContentsData::capacity),
                    ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("items", java.util.List.of())
                            .forGetter(PocketContentsData::items)
            ).apply(instance, PocketContentsData::new));
    /**
     * Decoded values are passed through validate; encoding hands the record over unchanged.
     */
    public static final Codec<PocketContentsData> CODEC = RAW_CODEC.comapFlatMap(PocketContentsData::validate, data -> data);
    /**
     * Sends schema, capacity and the full slot list, empty slots included; a received list longer
     * than the capacity makes the constructor throw during decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PocketContentsData> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PocketContentsData::schemaVersion,
                    ByteBufCodecs.VAR_INT, PocketContentsData::capacity,
                    ItemStack.OPTIONAL_LIST_STREAM_CODEC, PocketContentsData::items,
                    PocketContentsData::new);

    public PocketContentsData {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported pocket component schema");
        }
        if (capacity < 0 || capacity > 12) {
            throw new IllegalArgumentException("pocket component capacity must be between 0 and 12");
        }
        if (items.size() > capacity) {
            throw new IllegalArgumentException("pocket component contents exceed capacity");
        }
        // Example: capacity 4 with one stack gives [copy, EMPTY, EMPTY, EMPTY]; empties become the
        // shared ItemStack.EMPTY and other stacks are copied, so no slot shares a stack with the
        // caller.
        ArrayList<ItemStack> stored = new ArrayList<>(capacity);
        for (ItemStack item : items) {
            stored.add(item.isEmpty() ? ItemStack.EMPTY : item.copy());
        }
        while (stored.size() < capacity) {
            stored.add(ItemStack.EMPTY);
        }
        // List.copyOf makes the stored list unmodifiable and rejects null elements.
        items = List.copyOf(stored);
    }

    @Override
    public List<ItemStack> items() {
        // Returns copies so callers cannot mutate the stored stacks.
        return items.stream()
                .map(stack -> stack.isEmpty() ? ItemStack.EMPTY : stack.copy())
                .toList();
    }

    /**
     * Valid slots run from 0 to capacity minus 1, which always index the padded list; an empty
     * slot yields ItemStack.EMPTY rather than a copy.
     */
    public ItemStack item(int slot) {
        if (slot < 0 || slot >= capacity) {
            throw new IndexOutOfBoundsException("pocket slot outside capacity");
        }
        ItemStack stored = items.get(slot);
        return stored.isEmpty() ? ItemStack.EMPTY : stored.copy();
    }

    public boolean isEmpty() {
        // Also true for capacity 0, since allMatch over no slots is true.
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    /**
     * Empty slots add nothing, so stacks of 16 and 3 in a four-slot pocket give 19.
     */
    public int storedItemCount() {
        return items.stream().mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Builds a new component instead of changing this one; the copied list already has capacity
     * entries, so set replaces exactly one slot, and the constructor copies the stacks again.
     */
    public PocketContentsData withItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= capacity) {
            throw new IndexOutOfBoundsException("pocket slot outside capacity");
        }
        ArrayList<ItemStack> next = new ArrayList<>(items);
        next.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        return new PocketContentsData(CURRENT_SCHEMA, capacity, next);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Data-component equality must follow item semantics rather
        // than ItemStack's identity comparison.
        if (!(object instanceof PocketContentsData other)
                || schemaVersion != other.schemaVersion
                || capacity != other.capacity) {
            return false;
        }
        // Both lists hold exactly capacity entries after the constructor, so equal capacities mean
        // equal lengths and get never runs past the other list.
        for (int slot = 0; slot < items.size(); slot++) {
            if (!ItemStack.matches(items.get(slot), other.items.get(slot))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the item-and-components hash and the count of each slot, the same properties
        // ItemStack.matches compares, so equal components hash alike.
        int hash = Objects.hash(schemaVersion, capacity);
        for (ItemStack item : items) {
            hash = 31 * hash + ItemStack.hashItemAndComponents(item);
            hash = 31 * hash + item.getCount();
        }
        return hash;
    }

    /**
     * The constructor supplies all the empty slots and rejects a capacity outside 0 to 12.
     */
    public static PocketContentsData empty(int capacity) {
        return new PocketContentsData(CURRENT_SCHEMA, capacity, List.of());
    }

    /**
     * Refuses a decoded component whose slot list length differs from its capacity.
     */
    private static DataResult<PocketContentsData> validate(PocketContentsData data) {
        if (data.items.size() != data.capacity) {
            return DataResult.error(() -> "pocket slot list must match capacity");
        }
        return DataResult.success(data);
    }
}
