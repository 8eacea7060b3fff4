/*
 * Always replaces advancement tab drawing with the themed tab, sized by the tab type's own width
 * and height read through shadows.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.advancements.AdvancementTabType")
abstract class AdvancementTabTypeThemeMixin {
	@Shadow
	@Final
	private int width;

	@Shadow
	@Final
	private int height;

	@Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$tabSurface(
		GuiGraphicsExtractor graphics,
		int x,
		int y,
		boolean selected,
		int tabIndex,
		CallbackInfo info
	) {
		// There is no theme check, unlike the widget mixins, so every tab takes the themed path
		// and the default drawing is always cancelled.
		PostApocalypticUiTheme.drawAdvancementTab(graphics, x, y, width, height, selected);
		info.cancel();
	}
}
