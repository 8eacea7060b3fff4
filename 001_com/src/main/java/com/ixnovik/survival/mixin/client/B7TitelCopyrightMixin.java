/*
 * Runs at the end of the title screen's m_7856_, after its children exist, and switches off one
 * plain text button there.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
abstract class B7TitelCopyrightMixin {
    @Inject(method = "m_7856_", at = @At("TAIL"))
    private void b7$copyrightWie262(CallbackInfo ci) {
        // Hides and deactivates the title screen's copyright text button.
        for (GuiEventListener listener : ((TitleScreen) (Object) this).m_6702_()) {
            // The match is by English message prefix, so a different text leaves the button
            // untouched; every button that matches is affected, not only the first.
            if (listener instanceof PlainTextButton text && text.m_6035_().getString().startsWith("Copyright Mojang")) {
                text.f_93624_ = false;
                text.f_93623_ = false;
            }
        }
    }
}
