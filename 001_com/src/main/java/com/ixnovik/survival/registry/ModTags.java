/*
 * Names four block tags under water_sources, one for each kind of water fixture: sinks, toilets,
 * basins and baths. TagKey.create only names a tag. Which blocks belong to it comes from data pack
 * tag files, and a tag with no file stays empty.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ModTags {
    public static final TagKey<Block> WATER_SINKS = TagKey.create(Registries.BLOCK,
            DtcSurvivalMod.id("water_sources/sinks"));
    public static final TagKey<Block> WATER_TOILETS = TagKey.create(Registries.BLOCK,
            DtcSurvivalMod.id("water_sources/toilets"));
    public static final TagKey<Block> WATER_BASINS = TagKey.create(Registries.BLOCK,
            DtcSurvivalMod.id("water_sources/basins"));
    public static final TagKey<Block> WATER_BATHS = TagKey.create(Registries.BLOCK,
            DtcSurvivalMod.id("water_sources/baths"));

    private ModTags() {
    }
}
