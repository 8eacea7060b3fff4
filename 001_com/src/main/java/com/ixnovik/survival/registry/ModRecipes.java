/*
 * Registers the recipe types, serializers and one recipe book category for the three crafting
 * stations. All three types share the StationRecipe class. What separates a forge recipe from a
 * chemistry or cement mixer recipe is the StationKind handed to the codecs in each serializer. The
 * three registers are independent, and each must be attached in register.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.station.StationKind;
import com.ixnovik.survival.station.StationRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModRecipes {
    private static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "b7_survival");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "b7_survival");
    private static final DeferredRegister<RecipeBookCategory> CATEGORIES =
            DeferredRegister.create(Registries.RECIPE_BOOK_CATEGORY, "b7_survival");

    public static final DeferredHolder<RecipeType<?>, RecipeType<StationRecipe>> FORGE =
            TYPES.register("forge", () -> RecipeType.simple(DtcSurvivalMod.id("forge")));

    public static final DeferredHolder<RecipeType<?>, RecipeType<StationRecipe>> CHEMISTRY =
            TYPES.register("chemistry", () -> RecipeType.simple(DtcSurvivalMod.id("chemistry")));

    public static final DeferredHolder<RecipeType<?>, RecipeType<StationRecipe>> CEMENT_MIXER =
            TYPES.register("cement_mixer", () -> RecipeType.simple(DtcSurvivalMod.id("cement_mixer")));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<StationRecipe>> CEMENT_MIXER_SERIALIZER =
            SERIALIZERS.register("cement_mixer", () -> new RecipeSerializer<>(
                    StationRecipe.mapCodec(StationKind.CEMENT_MIXER),
                    StationRecipe.streamCodec(StationKind.CEMENT_MIXER)));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<StationRecipe>> FORGE_SERIALIZER =
            SERIALIZERS.register("forge", () -> new RecipeSerializer<>(
                    StationRecipe.mapCodec(StationKind.FORGE),
                    StationRecipe.streamCodec(StationKind.FORGE)));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<StationRecipe>> CHEMISTRY_SERIALIZER =
            SERIALIZERS.register("chemistry", () -> new RecipeSerializer<>(
                    StationRecipe.mapCodec(StationKind.CHEMISTRY),
                    StationRecipe.streamCodec(StationKind.CHEMISTRY)));

    public static final DeferredHolder<RecipeBookCategory, RecipeBookCategory> STATION_CATEGORY =
            CATEGORIES.register("station", RecipeBookCategory::new);

    private ModRecipes() {
    }

    public static void register(IEventBus modEventBus) {
        // Leaving out any of these three calls leaves that register's holders unbound.
        TYPES.register(modEventBus);
        SERIALIZERS.register(modEventBus);
        CATEGORIES.register(modEventBus);
    }
}
