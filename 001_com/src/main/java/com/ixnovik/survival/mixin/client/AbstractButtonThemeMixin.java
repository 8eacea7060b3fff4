/*
 * Restyles buttons on themed screens and turns their labels into frontend heading text. The sprite
 * hook draws the themed surface and cancels the default sprite, but only while the current screen
 * is themed. The label hook drops the whole default label for buttons whose title the layout draws
 * itself. Otherwise the label handed to the scrolling-string draw is swapped for its heading form,
 * and each button keeps a one-entry cache of it.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.DtcFrontendTypography;
import com.ixnovik.survival.client.PostApocalypticUiLayout;
import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractButton.class)
abstract class AbstractButtonThemeMixin {
	/**
	 * The last source label, the heading built from it and the source's hash form a per-button
	 * cache, so heading(label) runs again only when the label changes.
	 */
	@Unique
	private Component dtcSurvival$lastTypographySource;

	@Unique
	private Component dtcSurvival$lastTypographyLabel;

	@Unique
	private int dtcSurvival$lastTypographyHash;

	@Inject(method = "extractDefaultSprite", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$drawModernButton(GuiGraphicsExtractor graphics, CallbackInfo info) {
		if (PostApocalypticUiTheme.isCurrentScreenThemed()) {
			PostApocalypticUiTheme.drawButtonSurface(graphics, (AbstractButton) (Object) this);
			info.cancel();
		}
	}

	@Inject(method = "extractDefaultLabel", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$drawHeroLabelInLayout(ActiveTextCollector textRenderer, CallbackInfo info) {
		// Cancelling at HEAD skips the scrolling-string call as well, so no heading is built for
		// these buttons.
		if (PostApocalypticUiLayout.usesCustomTitleLabel((AbstractButton) (Object) this)) {
			info.cancel();
		}
	}

	@ModifyArg(
		method = "extractDefaultLabel",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/gui/components/AbstractButton;extractScrollingStringOverContents(Lnet/minecraft/client/gui/ActiveTextCollector;Lnet/minecraft/network/chat/Component;I)V"
		),
		index = 1
	)
	private Component dtcSurvival$useFrontendHeading(Component label) {
		// While typography is inactive the label passes through unchanged and the cache keeps its
		// old entry.
		if (!DtcFrontendTypography.isFrontendTypographyActive()) {
			return label;
		}
		int hash = label.hashCode();
		// The int compare is a quick filter and equals confirms it, so two labels with the same
		// hash never share a cached heading.
		if (hash == dtcSurvival$lastTypographyHash
			&& label.equals(dtcSurvival$lastTypographySource)) {
			return dtcSurvival$lastTypographyLabel;
		}
		Component translated = DtcFrontendTypography.heading(label);
		dtcSurvival$lastTypographySource = label;
		dtcSurvival$lastTypographyLabel = translated;
		dtcSurvival$lastTypographyHash = hash;
		return translated;
	}
}
