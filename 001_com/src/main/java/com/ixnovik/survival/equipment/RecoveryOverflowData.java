/*
 * Persists recovered game stacks through a map codec, copying them on the way in and on the way
 * out so stored stacks are never shared with callers. Every element must be non-empty, while an
 * empty list is allowed.
 */
package com.ixnovik.survival.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Persisted list of recovered, non-empty stacks. */
public record RecoveryOverflowData(
        int schemaVersion,
        List<ItemStack> items
) {
    public static final int CURRENT_SCHEMA = 1;

    /**
     * A missing schema_version reads as the current schema, and a missing items field as an empty
     * list.
     */
    public static final MapCodec<RecoveryOverflowData> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA)
                            .forGetter(RecoveryOverflowData::schemaVersion),
                    ItemStack.CODEC.listOf().optionalFieldOf("items", java.util.List.of())
                            .forGetter(RecoveryOverflowData::items)
            ).apply(instance, RecoveryOverflowData::new));

    public RecoveryOverflowData {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported recovery overflow schema");
        }
        // Stacks are copied before the empty check; a null list fails at the stream call.
        items = items.stream().map(ItemStack::copy).toList();
        if (items.stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("recovery overflow stores non-empty stacks");
        }
    }

    @Override
    public List<ItemStack> items() {
        // Returns fresh copies on every call, so changing a returned stack leaves the record
        // untouched.
        return items.stream().map(ItemStack::copy).toList();
    }

    public static RecoveryOverflowData empty() {
        return new RecoveryOverflowData(CURRENT_SCHEMA, List.of());
    }

    public boolean visible() {
        return !items.isEmpty();
    }
}
