/*
 * Skips the pause screen's background drawing when three conditions hold: the pause menu is shown,
 * the current screen is themed, and PostApocalypticUiLayout reports that the live world is
 * preserved. In that case nothing is drawn behind the menu by this method. In any other case the
 * vanilla background runs.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiLayout;
import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
abstract class PauseScreenThemeMixin {
    @Inject(method = "extractBackground", cancellable = true, at = @At("HEAD"))
    private void dtcSurvival$keepGameplayVisible(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        PauseScreen self = (PauseScreen) (Object) this;
        if (self.showsPauseMenu()
                && PostApocalypticUiTheme.isCurrentScreenThemed()
                && PostApocalypticUiLayout.preservesLiveWorld(self)) {
            ci.cancel();
        }
    }
}
