/*
 * On themed screens, draws the checkbox with the themed box, then places and draws its label text
 * itself and cancels the vanilla contents. On other screens the vanilla drawing runs untouched.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.MultiLineTextWidget;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Checkbox.class)
abstract class CheckboxThemeMixin {
	@Shadow
	private boolean selected;

	@Shadow
	@Final
	private MultiLineTextWidget textWidget;

	@Inject(method = "extractContents", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$drawModernCheckbox(
		GuiGraphicsExtractor graphics,
		int mouseX,
		int mouseY,
		float partialTick,
		CallbackInfo info
	) {
		if (!PostApocalypticUiTheme.isCurrentScreenThemed()) {
			return;
		}
		Checkbox checkbox = (Checkbox) (Object) this;
		int boxSize = Checkbox.getBoxSize(Minecraft.getInstance().font);
		PostApocalypticUiTheme.drawCheckboxBox(graphics, checkbox, boxSize, selected);

		// The text starts 4 pixels right of the box. Its top is set so its middle meets the box
		// middle. With a box of 17 and text 9 high: y + 8 - 4 = y + 4 (integer division).
		int textX = checkbox.getX() + boxSize + 4;
		int textY = checkbox.getY() + boxSize / 2 - textWidget.getHeight() / 2;
		// Set every frame before visitLines, so the lines are drawn at the computed spot even
		// after the checkbox moves.
		textWidget.setPosition(textX, textY);
		// Hover state is passed along, but the text is marked not clickable.
		textWidget.visitLines(graphics.textRendererForWidget(
			checkbox,
			GuiGraphicsExtractor.HoveredTextEffects.notClickable(checkbox.isHovered())
		));
		info.cancel();
	}
}
