/*
 * When Sodium is present, the six int arguments of the ButtonTheme constructor called from
 * FlatButtonWidget's static initializer are rewritten, so flat buttons use this palette. @Pseudo
 * and require = 0 let the game load normally when Sodium or that call is absent.
 */
package com.ixnovik.survival.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget", remap = false)
abstract class SodiumButtonThemeMixin {
    @ModifyArgs(
            method = "<clinit>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/gui/ButtonTheme;<init>(IIIIII)V",
                    remap = false
            ),
            require = 0
    )
    private static void dtcSurvival$installWeatheredButtonPalette(Args args) {
        // Positions 0 to 5 match the constructor's six int parameters in order, and every incoming
        // value is discarded.
        args.set(0, -1514794);
        args.set(1, -2831690);
        args.set(2, -9343900);
        args.set(3, -532003007);
        args.set(4, -803530217);
        args.set(5, -1978659058);
    }
}
