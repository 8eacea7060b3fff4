/*
 * Hooks every NeoForge ScrollPanel but acts only on the mod list info panel, matched by runtime
 * class name. It replaces that panel's background with a material panel at the panel's own bounds,
 * read through shadows.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import de.calsator.neofab.neoforge.client.gui.widget.ScrollPanel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScrollPanel.class)
abstract class ModListInfoPanelThemeMixin {
	@Shadow @Final protected int left;

	@Shadow @Final protected int top;

	@Shadow @Final protected int width;

	@Shadow @Final protected int height;

	@Inject(method = "drawBackground", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$modInfoSurface(GuiGraphicsExtractor graphics, float partialTick, CallbackInfo info) {
		// getClass runs on the target instance, so it gives the concrete subclass. Matching by
		// name needs no compile-time reference to the inner class.
		if (getClass().getName().equals("net.neoforged.neoforge.client.gui.ModListScreen$InfoPanel")) {
			PostApocalypticUiTheme.drawMaterialPanel(graphics, left, top, width, height, false);
			info.cancel();
		}
	}
}
