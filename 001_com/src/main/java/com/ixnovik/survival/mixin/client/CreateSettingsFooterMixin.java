/*
 * Targets the mod's own PostApocalypticUiLayout, so remapping is off. The XP settings control is
 * placed again each time arrangeCreateWorld finishes.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiLayout;
import com.ixnovik.survival.xp.client.XpSettingsClient;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PostApocalypticUiLayout.class, remap = false)
abstract class CreateSettingsFooterMixin {
	/**
	 * At RETURN the layout has already moved the other children. require=1 makes a renamed method
	 * fail at load.
	 */
	@Inject(method = "arrangeCreateWorld", at = @At("RETURN"), require = 1)
	private static void b7$layoutCreationSettings(
		Screen screen,
		List<? extends GuiEventListener> children,
		CallbackInfo info
	) {
		XpSettingsClient.placeCreateSettings(screen);
	}
}
