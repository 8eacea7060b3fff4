/*
 * After each slider finishes building its render state, the theme's slider overlay is drawn on
 * top, using the widget's bounds and its current value.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSliderButton.class)
abstract class SliderThemeMixin {
    /**
     * Read as the slider stores it and passed unchanged to the overlay.
     */
    @Shadow
    protected double value;

    /**
     * TAIL places the overlay after the standard slider drawing, so it covers what was drawn
     * there.
     */
    @Inject(method = "extractWidgetRenderState", at = @At("TAIL"))
    private void dtcSurvival$drawModernSlider(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo info
    ) {
        PostApocalypticUiTheme.drawSliderOverlay(graphics, (AbstractWidget) (Object) this, this.value);
    }
}
