/*
 * Registers the codec for the crop practice global loot modifier under the b7_survival namespace,
 * so loot modifier entries of type crop_practice decode into CropPracticeLootModifier.
 */
package com.ixnovik.survival.content;

import com.mojang.serialization.MapCodec;

import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

public final class ContentLootModifiers {
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "b7_survival");
    /**
     * CropPracticeLootModifier.codec() returns the value this holder resolves to.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<CropPracticeLootModifier>>
            CROP_PRACTICE = SERIALIZERS.register("crop_practice", () -> CropPracticeLootModifier.CODEC);

    private ContentLootModifiers() {
    }
}
