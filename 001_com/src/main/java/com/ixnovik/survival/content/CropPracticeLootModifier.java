/*
 * Global loot modifier that passes every loot roll it receives to CropPracticeHarvest.modify,
 * which returns the loot unchanged unless a matching crop harvest is open on the current thread.
 */
package com.ixnovik.survival.content;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.common.loot.LootModifier;

public final class CropPracticeLootModifier extends LootModifier {
    /**
     * Decodes only the shared conditions and priority through codecStart, because the modifier has
     * no settings of its own.
     */
    public static final MapCodec<CropPracticeLootModifier> CODEC =
            RecordCodecBuilder.mapCodec(instance -> codecStart(instance).apply(instance,
                    CropPracticeLootModifier::new));

    private CropPracticeLootModifier(LootItemCondition[] conditions, int priority) {
        super(conditions, priority);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
                                                 LootContext context) {
        // Returns either generatedLoot itself or a new list with extra produce appended.
        return CropPracticeHarvest.modify(generatedLoot, context);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return ContentLootModifiers.CROP_PRACTICE.get();
    }
}
