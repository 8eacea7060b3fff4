/*
 * Stands in for one loot pool entry during a tracked roll. collect registers its weights with the
 * shared roll, getWeight reports native or boosted weight depending on how the roll was sealed,
 * and createItemStack emits once through the wrapped entry, bracketed by the frame.
 */
package com.ixnovik.survival.ingredientloot;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;

/** Wraps a loot pool entry so its weight and materialization are bound to one table frame and roll. */
public final class MealIngredientLootEntry implements LootPoolEntry {

    private final LootPoolEntry original;
    private final LootContext context;
    /**
     * Exact float bits of the luck at construction, so getWeight invalidates the roll when given
     * any other luck.
     */
    private final int luckBits;
    private final int nativeWeight;
    private final int boostedWeight;
    private final CharacterSkillRanks.Snapshot admission;
    private final java.util.function.BooleanSupplier witness;
    final MealIngredientLootService.Frame frame;
    final MealIngredientLootRoll roll;
    private MealIngredientLootRoll.Weight weight;
    private boolean materialized;

    MealIngredientLootEntry(LootPoolEntry original, LootContext context, MealIngredientLootService.Frame frame,
                            MealIngredientLootRoll roll, int nativeWeight, int boostedWeight,
                            CharacterSkillRanks.Snapshot admission, java.util.function.BooleanSupplier witness) {
        this.original = Objects.requireNonNull(original);
        this.context = context;
        this.frame = frame;
        this.roll = roll;
        this.nativeWeight = nativeWeight;
        this.boostedWeight = boostedWeight;
        this.admission = admission;
        this.witness = witness;
        this.luckBits = Float.floatToIntBits(context.getLuck());
    }

    /**
     * Collecting the same wrapper a second time invalidates the roll instead of registering its
     * weight again.
     */
    void collect() { if (weight != null) roll.invalidate(); else weight = roll.collect(nativeWeight, boostedWeight, admission, witness); }

    @Override
    public int getWeight(float luck) {
        if (Float.floatToIntBits(luck) != luckBits) roll.invalidate();
        return weight == null ? nativeWeight : roll.weight(weight);
    }

    @Override
    public void createItemStack(Consumer<ItemStack> consumer, LootContext context) {
        if (materialized) {
            frame.invalidate();
            roll.invalidate();
        } else {
            materialized = true;
            // If no draw sealed the roll first, this seals it unboosted, and the roll is invalid
            // unless exactly one positive entry was collected.
            roll.singleSelection();
            // A different context object, or another entry already materializing, falls back to
            // the wrapped entry with frame and roll invalidated.
            if (context != this.context || !frame.materializing(this)) {
                frame.invalidate();
                roll.invalidate();
                original.createItemStack(consumer, context);
                return;
            }
            try {
                // observeTerminal runs before every emitted stack, and the finally releases the
                // active entry even if emission throws.
                roll.observeAndRun(() -> original.createItemStack(stack -> roll.observeAndRun(() -> consumer.accept(stack)), context));
            } finally {
                frame.materialized(this);
            }
        }
    }
}
