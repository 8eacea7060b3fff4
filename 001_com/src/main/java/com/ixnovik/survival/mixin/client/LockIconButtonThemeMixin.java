/*
 * On themed screens, draws the lock button through the theme with its current locked state and
 * cancels the vanilla contents. Elsewhere the vanilla drawing runs.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LockIconButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LockIconButton.class)
abstract class LockIconButtonThemeMixin {
	@Inject(method = "extractContents", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$drawModernLock(
		GuiGraphicsExtractor graphics,
		int mouseX,
		int mouseY,
		float partialTick,
		CallbackInfo info
	) {
		if (PostApocalypticUiTheme.isCurrentScreenThemed()) {
			LockIconButton button = (LockIconButton) (Object) this;
			// isLocked is read every frame, so a toggle shows on the next frame with no cached
			// state.
			PostApocalypticUiTheme.drawLockButton(graphics, button, button.isLocked());
			info.cancel();
		}
	}
}
