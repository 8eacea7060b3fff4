/*
 * Pairs a death site with 1 to 45 non-empty item stacks waiting to be placed as a backpack, with a
 * Codec for saving. The constructor rejects anything outside these limits, so data decoded through
 * CODEC must meet them too. Stacks are copied on the way in and on every read, so no holder can
 * change the stored items.
 */
package com.ixnovik.survival.recovery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;

public record PendingBackpack(GlobalPos deathSite, List<ItemStack> items) {
    /**
     * appendPending splits larger lists into chunks of this size.
     */
    public static final int CAPACITY = 45;

    public static final Codec<PendingBackpack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GlobalPos.CODEC.fieldOf("death_site").forGetter(PendingBackpack::deathSite),
            ItemStack.CODEC.listOf().fieldOf("items").forGetter(PendingBackpack::items)
    ).apply(instance, PendingBackpack::new));

    public PendingBackpack(GlobalPos deathSite, List<ItemStack> items) {
        if (deathSite == null) {
            throw new IllegalArgumentException("deathSite must not be null");
        }
        List<ItemStack> copied = items.stream().map(ItemStack::copy).toList();
        if (copied.isEmpty()
                || copied.size() > CAPACITY
                || copied.stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("pending backpack must contain 1..45 non-empty stacks");
        }
        this.deathSite = deathSite;
        this.items = copied;
    }

    /**
     * Returns new copies on every call, so callers changing the result leave the record untouched.
     */
    public List<ItemStack> items() {
        return items.stream().map(ItemStack::copy).toList();
    }
}
