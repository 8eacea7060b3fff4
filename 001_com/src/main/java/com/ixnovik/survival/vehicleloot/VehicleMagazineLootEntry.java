/*
 * Wraps a loot pool entry so that its weight is scaled by a multiplier, while the items it creates
 * stay exactly those of the wrapped entry.
 */
package com.ixnovik.survival.vehicleloot;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;

public final class VehicleMagazineLootEntry implements LootPoolEntry {
    private final LootPoolEntry original;
    private final int multiplier;

    public VehicleMagazineLootEntry(LootPoolEntry original, int multiplier) {
        this.original = Objects.requireNonNull(original);
        this.multiplier = multiplier;
    }

    @Override
    public int getWeight(float luck) {
        // An invalid multiplier or an overflowing product leaves the original weight unchanged, as
        // VehicleMagazineLootRules.weighted decides.
        return VehicleMagazineLootRules.weighted(original.getWeight(luck), multiplier);
    }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) {
        original.createItemStack(output, context);
    }
}
