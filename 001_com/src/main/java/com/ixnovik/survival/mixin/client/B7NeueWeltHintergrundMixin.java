/*
 * Intercepts the create-world screen's m_280039_. On a themed screen it posts Forge's
 * ScreenEvent.BackgroundRendered and skips the original; otherwise the original runs.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On themed screens, replaces the create-world screen's own background with a
 * background-rendered event, so the themed backdrop is drawn instead.
 */
@Mixin(CreateWorldScreen.class)
abstract class B7NeueWeltHintergrundMixin {
    @Inject(method = "m_280039_", at = @At("HEAD"), cancellable = true)
    private void b7$kulisseStattErde(GuiGraphics guiGraphics, CallbackInfo ci) {
        Screen screen = (Screen) (Object) this;
        // The theme check is made on this screen instance, not on whichever screen is currently
        // shown.
        if (PostApocalypticUiTheme.isThemedScreen(screen)) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(screen, guiGraphics));
            // Cancelling at HEAD skips the whole original method, so only the event's listeners
            // draw anything for this step.
            ci.cancel();
        }
    }
}
