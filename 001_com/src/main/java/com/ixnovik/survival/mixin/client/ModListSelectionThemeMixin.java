/*
 * Hooks every selection list but acts only on the mod list's ModsList, matched by exact runtime
 * class name. For that list it draws a material panel background and two 2-pixel edge strips in
 * place of the vanilla background and separators. Every other list keeps its vanilla drawing.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSelectionList.class)
abstract class ModListSelectionThemeMixin {
	@Inject(method = "extractListBackground", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$modListSurface(GuiGraphicsExtractor graphics, CallbackInfo info) {
		// An exact name match, so subclasses of ModsList are not themed.
		if (getClass().getName().equals("net.neoforged.neoforge.client.gui.modlist.ModListScreen$ModsList")) {
			AbstractSelectionList<?> self = (AbstractSelectionList<?>) (Object) this;
			PostApocalypticUiTheme.drawMaterialPanel(
				graphics,
				self.getX(),
				self.getY(),
				self.getWidth(),
				self.getHeight(),
				false
			);
			info.cancel();
		}
	}

	@Inject(method = "extractListSeparators", at = @At("HEAD"), cancellable = true)
	private void dtcSurvival$modListEdges(GuiGraphicsExtractor graphics, CallbackInfo info) {
		if (getClass().getName().equals("net.neoforged.neoforge.client.gui.modlist.ModListScreen$ModsList")) {
			AbstractSelectionList<?> self = (AbstractSelectionList<?>) (Object) this;
			// A 2-pixel strip just above the top edge. With getY() = 32 it fills rows 30 and 31.
			graphics.fill(self.getX(), self.getY() - 2, self.getRight(), self.getY(), 0xFF5A5650);
			// A matching 2-pixel strip starting at the bottom edge, in a second opaque colour.
			graphics.fill(self.getX(), self.getBottom(), self.getRight(), self.getBottom() + 2, 0xFF2A2825);
			info.cancel();
		}
	}
}
