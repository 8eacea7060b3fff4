/*
 * Wraps an existing loot pool entry so that its selection weight is scaled by a publication
 * weight, while item creation is handed to the wrapped entry unchanged. Only the odds of the final
 * draw change, never the items produced.
 */
package com.ixnovik.survival.publicationloot;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;

/**
 * Multipliziert die bestehende Eintragswahrscheinlichkeit der finalen Ziehung.
 */
public final class PublicationLootEntry implements LootPoolEntry {
  private final LootPoolEntry original;
  private final PublicationLootRules.Weight weight;

  public PublicationLootEntry(LootPoolEntry original, PublicationLootRules.Weight weight) {
    this.original = Objects.requireNonNull(original);
    this.weight = Objects.requireNonNull(weight);
  }

  /**
   * Non-positive raw weights pass through untouched, and a product too large for an int keeps the
   * raw weight, as Weight.apply decides.
   */
  @Override public int getWeight(float luck) { return weight.apply(original.getWeight(luck)); }
  @Override public void createItemStack(Consumer<ItemStack> consumer, LootContext context) {
    original.createItemStack(consumer, context);
  }
}
