/*
 * Base for loot modifiers that gate their work on loot conditions. apply is final: it tests every
 * condition against the loot context and only then hands the loot to the subclass's doApply.
 * Conditions and priority are fixed at construction and serialised through the shared codec fields
 * from codecStart.
 */
package de.calsator.neofab.neoforge.common.loot;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Ein Beute-Modifikator mit Bedingungen und Vorrang: er wirkt nur, wenn alle Bedingungen gelten. */
public abstract class LootModifier implements IGlobalLootModifier {
    protected final LootItemCondition[] conditions;
    protected final int priority;

    protected LootModifier(LootItemCondition[] conditions, int priority) {
        this.conditions = conditions;
        this.priority = priority;
    }

    protected LootModifier(LootItemCondition[] conditions) {
        // Uses priority 1000, the same value codecStart falls back to when the data has no
        // priority field.
        this(conditions, 1000);
    }

    /** Der gemeinsame Anfang jedes Codecs: Bedingungen und Vorrang. */
    protected static <T extends LootModifier> Products.P2<RecordCodecBuilder.Mu<T>, LootItemCondition[], Integer> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        // Subclass codecs extend this group with their own fields and then apply their
        // constructor.
        return instance.group(
                LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter(modifier -> modifier.conditions),
                Codec.INT.optionalFieldOf("priority", 1000).forGetter(modifier -> modifier.priority));
    }

    public int priority() {
        return priority;
    }

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Returns the loot untouched at the first failing condition; an empty condition array
        // always reaches doApply.
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) {
                return generatedLoot;
            }
        }
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
