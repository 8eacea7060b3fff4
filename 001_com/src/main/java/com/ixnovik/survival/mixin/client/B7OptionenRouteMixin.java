/*
 * Makes PostApocalypticUiTheme.routeFor return the reflectively found OPTIONS route for vanilla
 * options subscreens. The callback is raw because that route is only available as an Object.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.B7Optionen1201;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes vanilla options subscreens to the OPTIONS backdrop, when that route exists.
 */
@Mixin(targets = "com.ixnovik.survival.client.PostApocalypticUiTheme")
abstract class B7OptionenRouteMixin {
    @Inject(method = "routeFor", at = @At("HEAD"), cancellable = true)
    private static void b7$optionenKulisse(Screen screen, CallbackInfoReturnable cir) {
        if (B7Optionen1201.unterseite(screen)) {
            Object route = B7Optionen1201.route();
            // If the route was not found, nothing is set and routeFor runs as usual, even for
            // options subscreens.
            if (route != null) {
                cir.setReturnValue(route);
            }
        }
    }
}
