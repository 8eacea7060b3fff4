/*
 * Makes PostApocalypticUiLayout.family return OPTIONS for every screen that
 * B7Optionen1201.unterseite accepts.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.B7Optionen1201;
import com.ixnovik.survival.client.PostApocalypticUiLayout;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Assigns vanilla options subscreens to the OPTIONS layout family.
 */
@Mixin(PostApocalypticUiLayout.class)
abstract class B7OptionenFamilieMixin {
    @Inject(method = "family", at = @At("HEAD"), cancellable = true)
    private static void b7$optionenFamilie(Screen screen, CallbackInfoReturnable<PostApocalypticUiLayout.Family> cir) {
        if (B7Optionen1201.unterseite(screen)) {
            // Setting a return value at HEAD ends family at once; when none is set, the normal
            // classification runs unchanged.
            cir.setReturnValue(PostApocalypticUiLayout.Family.OPTIONS);
        }
    }
}
