/*
 * Passes every font description given to getGlyphSource through
 * DtcFrontendTypography.resolveFrontendDefault first, so the resolved description, not the
 * caller's, picks the glyph source.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.DtcFrontendTypography;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FontDescription;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Font.class)
abstract class FontThemeMixin {
	@ModifyVariable(method = "getGlyphSource", at = @At("HEAD"), argsOnly = true)
	private FontDescription dtcSurvival$resolveFrontendFont(FontDescription fontDescription) {
		return DtcFrontendTypography.resolveFrontendDefault(fontDescription);
	}
}
