/*
 * Exposes the width and height fields of the stitcher's Holder, so other mixins can read a
 * holder's size through this interface.
 */
package com.ixnovik.survival.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.texture.Stitcher$Holder")
public interface StitcherHolderAccessor {
    @Accessor("width")
    int dtcSurvival$width();

    @Accessor("height")
    int dtcSurvival$height();
}
