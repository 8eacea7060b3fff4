/*
 * Replaces the first ScreenRectangle argument of WidgetTooltipHolder.createTooltipPositioner on
 * entry with the result of DtcMenuViewport.tooltipBounds, so the positioner is built from those
 * bounds.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.DtcMenuViewport;

import net.minecraft.client.gui.components.WidgetTooltipHolder;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the bounds a widget tooltip is positioned against through the menu viewport.
 */
@Mixin(WidgetTooltipHolder.class)
public abstract class WidgetTooltipViewportMixin {

    /**
     * argsOnly with ordinal 0 selects the first ScreenRectangle parameter, and HEAD swaps it
     * before any of the method body reads it.
     */
    @ModifyVariable(method = "createTooltipPositioner", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private ScreenRectangle dtc$tooltipBounds(ScreenRectangle bounds) {
        return DtcMenuViewport.tooltipBounds(bounds);
    }
}
