/*
 * Converts backpack contents to and from NBT under a strict shape. The tag must hold exactly the
 * keys schema, owner, revision and items, with schema 1, a non-negative revision and exactly 18
 * stacks. decode throws for any other shape, for owner text that is not the UUID's canonical form,
 * and for any stack whose re-encoding differs from the stored tag. Both directions need registry
 * lookups to serialize items.
 */
package com.ixnovik.survival.equipment;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

/** Exact fail-closed versioned persistence for backpack contents. */
public final class BackpackContentsCodec {
    private static final Set<String> KEYS = Set.of("schema", "owner", "revision", "items");

    private BackpackContentsCodec() {}

    public static BackpackContentsData decode(CompoundTag tag, HolderLookup.Provider lookup) {
        // Comparing key sets rejects both missing and extra keys. The pattern variables bound here
        // are used below.
        if (!tag.keySet().equals(KEYS)
                || !(tag.get("schema") instanceof IntTag schema) || schema.value() != 1
                || !(tag.get("owner") instanceof StringTag owner)
                || !(tag.get("revision") instanceof LongTag revision) || revision.value() < 0
                || !(tag.get("items") instanceof ListTag items) || items.size() != 18) {
            throw new IllegalArgumentException("unsupported backpack shape");
        }
        // UUID.fromString accepts some non-canonical spellings, such as uppercase or short groups.
        // The round-trip comparison enforces the canonical text.
        UUID canonical = UUID.fromString(owner.value());
        if (!canonical.toString().equals(owner.value())) {
            throw new IllegalArgumentException("noncanonical owner");
        }
        RegistryOps<Tag> registryOps = lookup.createSerializationContext(NbtOps.INSTANCE);
        ArrayList<ItemStack> decoded = new ArrayList<>(18);
        for (Tag storedStack : items) {
            // Each list element must be a compound tag; any other tag type throws before parsing.
            if (!(storedStack instanceof CompoundTag)) {
                throw new IllegalArgumentException("invalid stack shape");
            }
            ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(registryOps, storedStack)
                    .result().orElseThrow(() -> new IllegalArgumentException("invalid backpack stack"));
            Tag reencoded = ItemStack.OPTIONAL_CODEC.encodeStart(registryOps, stack)
                    .result().orElseThrow(() -> new IllegalArgumentException("unencodable backpack stack"));
            // Rejects a stack tag that parses but does not re-encode identically, so decoding
            // never drops or rewrites stored information.
            if (!storedStack.equals(reencoded)) {
                throw new IllegalArgumentException("lossy/noncanonical backpack stack");
            }
            decoded.add(stack);
        }
        return new BackpackContentsData(canonical, revision.value(), decoded);
    }

    public static CompoundTag encode(BackpackContentsData data, HolderLookup.Provider lookup) {
        CompoundTag encoded = new CompoundTag();
        // No item count is checked here; decode accepts the result only if data.items() held
        // exactly 18 stacks.
        encoded.putInt("schema", 1);
        encoded.putString("owner", data.owner().toString());
        encoded.putLong("revision", data.revision());
        ListTag stacks = new ListTag();
        RegistryOps<Tag> registryOps = lookup.createSerializationContext(NbtOps.INSTANCE);
        for (ItemStack stack : data.items()) {
            stacks.add(ItemStack.OPTIONAL_CODEC.encodeStart(registryOps, stack)
                    .result().orElseThrow(() -> new IllegalArgumentException("unencodable backpack stack")));
        }
        encoded.put("items", stacks);
        return encoded;
    }
}
