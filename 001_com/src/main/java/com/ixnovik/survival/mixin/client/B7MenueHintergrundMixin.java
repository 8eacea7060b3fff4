/*
 * For world selection, language selection and game-rule editing screens, calls the screen's
 * background method at the very start of render, so everything render draws afterwards lands on
 * top of it.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the screen background first, before the rest of these screens is drawn.
 */
@Mixin({SelectWorldScreen.class, LanguageSelectScreen.class, EditGameRulesScreen.class})
abstract class B7MenueHintergrundMixin {
    // The injection does not cancel, so the screen's own render, including any background call of
    // its own, still runs after this one.
    @Inject(method = "m_88315_", at = @At("HEAD"))
    private void b7$hintergrundZuerst(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick,
                                      CallbackInfo ci) {
        ((Screen) (Object) this).m_280273_(guiGraphics);
    }
}
