/*
 * Draws the themed input frame over every edit box once the vanilla widget drawing is done.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EditBox.class)
abstract class EditBoxThemeMixin {
	@Inject(method = "extractWidgetRenderState", at = @At("TAIL"))
	private void dtcSurvival$drawModernInputFrame(
		GuiGraphicsExtractor graphics,
		int mouseX,
		int mouseY,
		float partialTick,
		CallbackInfo info
	) {
		// Runs at TAIL with no cancel and no theme check, so the frame goes on top of the vanilla
		// box on every screen.
		PostApocalypticUiTheme.drawInputFrame(graphics, (AbstractWidget) (Object) this);
	}
}
