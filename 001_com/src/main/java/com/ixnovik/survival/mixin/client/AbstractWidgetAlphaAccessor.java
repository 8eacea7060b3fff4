/*
 * Mixin accessor exposing AbstractWidget's alpha field; cast any widget to this interface to read
 * it.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface AbstractWidgetAlphaAccessor {

    @Accessor("alpha")
    public float dtcSurvival$getAlpha();
}
