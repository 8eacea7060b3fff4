/*
 * Hooks the start of each world row's content extraction. Only when the row belongs to a
 * SelectWorldScreen does it compute a label width from the row's content width through
 * PostApocalypticUiLayout. The three shadowed StringWidgets are reconfigured only when that width
 * differs from the one cached in dtcSurvival$textWidth, so repeated frames at an unchanged size do
 * no work.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the world selection screen, resizes a world row's three cached labels to the row's current
 * text width and gives clipped labels a tooltip with their full text.
 */
@Mixin(WorldSelectionList.WorldListEntry.class)
abstract class WorldSelectionEntryLayoutMixin {
	@Shadow @Final private Minecraft minecraft;
	@Shadow @Final private Screen screen;
	@Shadow @Final private StringWidget worldNameText;
	@Shadow @Final private StringWidget idAndLastPlayedText;
	@Shadow @Final private StringWidget infoText;

	/**
	 * Width last applied to the labels, starting at -1 before the first resize.
	 */
	@Unique private int dtcSurvival$textWidth = -1;

	@Inject(method = "extractContent", at = @At("HEAD"))
	private void dtcSurvival$fitWorldText(final GuiGraphicsExtractor graphics, final int mouseX,
			final int mouseY, final boolean hovered, final float deltaTicks, final CallbackInfo callback) {
		// Rows shown on any other screen keep their labels unchanged.
		if (!(this.screen instanceof SelectWorldScreen)) return;
		final int textWidth = PostApocalypticUiLayout.worldEntryTextWidth(
				((WorldSelectionList.WorldListEntry) (Object) this).getContentWidth());
		if (textWidth == this.dtcSurvival$textWidth) return;
		this.dtcSurvival$textWidth = textWidth;
		this.dtcSurvival$resizeText(this.worldNameText, textWidth);
		this.dtcSurvival$resizeText(this.idAndLastPlayedText, textWidth);
		this.dtcSurvival$resizeText(this.infoText, textWidth);
	}

	@Unique
	private void dtcSurvival$resizeText(final StringWidget widget, final int width) {
		widget.setMaxWidth(width);
		// The unchanged message is set again so the widget processes it under the new max width.
		widget.setMessage(widget.getMessage());
		// Compares the full text's pixel width in the current font with the limit. For example, a
		// 140-pixel name at width 120 gets a tooltip, while text that fits has any earlier tooltip
		// cleared to null.
		widget.setTooltip(this.minecraft.font.width(widget.getMessage()) > width
				? Tooltip.create(widget.getMessage()) : null);
	}
}
