/*
 * Holds one ResourceKey, built through ResourceKey.m_135788_ from the location minecraft:recipe
 * and typed as the key of a registry of Recipe values.
 */
package com.ixnovik.survival.port;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Registry keys.
 */
public final class PortKeys {

    /** Key of the {@code minecraft:recipe} registry. */
    public static final ResourceKey<Registry<Recipe<?>>> RECIPE =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "recipe"));

    private PortKeys() {
    }
}
