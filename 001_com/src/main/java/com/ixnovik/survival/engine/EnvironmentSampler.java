/*
 * Computes one EnvironmentSnapshot from the player's position, the world time, the weather, nearby
 * blocks, the held item and armor protection. It starts from the previous air, body and wetness
 * values. A target air temperature is built from the biome base and a daily swing. Rain, shelter,
 * water, heat and warming then adjust it, and armor softens it outside the 12 to 24 band. Air,
 * wetness and body temperature each move only part of the way toward their targets on each call.
 * Fever and hypothermia are then read off the body temperature.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.api.EnvironmentSnapshot;
import com.ixnovik.survival.weaponmod.WeaponModRules;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Stateless biome, time, rain, shelter and heat algorithm.
 */
public final class EnvironmentSampler {
    private static final Map<String, Float> DTC_BIOME_BASE = Map.of(
            "b7_biomes:pine_forest", 19.0F,
            "b7_biomes:burnt_forest", 30.0F,
            "b7_biomes:desert", 38.0F,
            "b7_biomes:snow", -8.0F,
            "b7_biomes:radioactive_wasteland", 25.0F);
    private static final TagKey<Block> HEAT_SOURCES = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("b7_survival", "heat_sources"));

    private EnvironmentSampler() {
    }

    public static EnvironmentSnapshot sample(ServerPlayer player, float previousAir,
            float previousBody, float previousWetness, ArmorProtection protection) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        Identifier biome = biomeId(player);
        // Fallback base for biomes not in the map: a vanilla base temperature of 0.8 gives 0.8 *
        // 20 + 5 = 21.
        float biomeBase = level.getBiome(pos).value().getBaseTemperature() * 20.0F + 5.0F;
        float configuredBase = DTC_BIOME_BASE.getOrDefault(biome.toString(), biomeBase);
        long day = Math.floorMod(level.getOverworldClockTime(), 24000L);
        float amplitude = switch (biome.toString()) {
            case "b7_biomes:desert" -> 10.0F;
            case "b7_biomes:snow" -> 4.0F;
            case "b7_biomes:radioactive_wasteland" -> 13.0F;
            default -> 3.0F;
        };
        // Cosine over the 24000-tick day: tick 6000 gives 1 (warmest), tick 18000 gives -1
        // (coldest), and ticks 0 and 12000 give 0, scaled by the biome amplitude.
        float time = (float) Math.cos((day - 6000L) * Math.PI / 12000.0);
        float target = configuredBase + time * amplitude;
        boolean sheltered = !level.canSeeSky(pos.above());
        boolean water = player.isInWater();
        if (level.isRainingAt(pos)) target -= 3.0F;
        // Shelter and water pull the target part of the way toward a fixed value, not all the way.
        // Heat and warming are added after these, so they apply in full even indoors or in water.
        if (sheltered) target = lerp(target, 20.0F, 0.45F);
        if (water) target = lerp(target, 12.0F, 0.55F);
        if (nearHeatSource(level, pos) || player.isOnFire()) target += 12.0F;
        if (target < 12.0F && WeaponModRules.warms(player.getMainHandItem()))
            target += 11.0F;

        float protectedTarget = target;
        // Armor scales only the part beyond the 12 to 24 band. A target of 34 with heat protection
        // 0.5 becomes 24 + 10 * 0.5 = 29, and a target of 4 with cold protection 0.25 becomes 12 -
        // 8 * 0.75 = 6.
        if (target > 24.0F) {
            protectedTarget = 24.0F + (target - 24.0F) * (1.0F - protection.heatProtection());
        }
        if (target < 12.0F) {
            protectedTarget = 12.0F - (12.0F - target) * (1.0F - protection.coldProtection());
        }
        // Air moves 8% of the gap per sample, so from 10 toward 30 it reaches 11.6.
        float air = lerp(previousAir, protectedTarget, 0.08F);
        float wetTarget = water ? 1.0F : level.isRainingAt(pos) ? 0.75F *
                (1.0F - protection.wetnessProtection()) : 0.0F;
        // Wetness rises at a fixed 20% per sample but dries at a rate bounded from 0.015 (no
        // drying bonus) up to 0.15. For example, a drying rate of 0.5 gives 0.015 + 0.05 = 0.065.
        float dryingRate = Math.min(0.15F, 0.015F + protection.dryingRate() * 0.10F);
        float wetness = lerp(previousWetness, wetTarget,
                wetTarget > previousWetness ? 0.20F : dryingRate);
        // Wet clothes cool sharply when the ambient air is already cold.
        if (wetness > 0.20F && air < 15.0F) air -= wetness * 5.0F;
        // Body target shifts 0.035 degrees per degree of air away from 20, so air at 0 gives 36.3.
        // Body then closes 2.5% of the gap per sample.
        float bodyTarget = 37.0F + (air - 20.0F) * 0.035F;
        float body = lerp(previousBody, bodyTarget, 0.025F);
        // Fever goes from 0 at 37.8 to 1 at 40.8; hypothermia goes from 0 at 36.2 to 1 at 33.2.
        // Outside those ranges both are clamped.
        float fever = clamp((body - 37.8F) / 3.0F, 0.0F, 1.0F);
        float hypothermia = clamp((36.2F - body) / 3.0F, 0.0F, 1.0F);
        return new EnvironmentSnapshot(biome, air, body, wetness, sheltered, water,
                fever, hypothermia, 0.0F);
    }

    static Identifier biomeId(ServerPlayer player) {
        // Falls back to minecraft:plains when the biome holder has no registry key, so callers
        // always get an id.
        return player.level().getBiome(player.blockPosition()).unwrapKey()
                .map(key -> key.identifier()).orElse(Identifier.withDefaultNamespace("plains"));
    }

    /**
     * Campfires and furnace-type blocks count only when they have a LIT property set to true.
     * Fire, lava, lava cauldrons and magma always count. Blocks in the heat_sources tag count when
     * lit or when they have no LIT property.
     */
    static boolean heizt(BlockState state) {
        var lit = BlockStateProperties.LIT;
        if (state.is(BlockTags.CAMPFIRES) || state.is(Blocks.FURNACE)
                || state.is(Blocks.BLAST_FURNACE) || state.is(Blocks.SMOKER))
            return state.hasProperty(lit) && state.getValue(lit);
        if (state.is(BlockTags.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.LAVA_CAULDRON)
                || state.is(Blocks.MAGMA_BLOCK)) return true;
        return state.is(HEAT_SOURCES) && (!state.hasProperty(lit) || state.getValue(lit));
    }

    private static boolean nearHeatSource(ServerLevel level, BlockPos center) {
        // Scans a 5 by 3 by 5 box (75 positions) around the player and stops at the first match.
        // Unloaded positions are skipped, not read.
        for (int x = -2; x <= 2; x++) for (int y = -1; y <= 1; y++)
            for (int z = -2; z <= 2; z++) {
                BlockPos pos = center.offset(x, y, z);
                if (level.isLoaded(pos) && heizt(level.getBlockState(pos)))
                    return true;
            }
        return false;
    }

    /**
     * Factor 0 keeps `current` and factor 1 reaches `target`; lerp(10, 30, 0.25) = 15.
     */
    static float lerp(float current, float target, float factor) {
        return current + (target - current) * factor;
    }

    static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
