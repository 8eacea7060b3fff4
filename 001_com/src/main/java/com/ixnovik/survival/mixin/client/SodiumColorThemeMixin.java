/*
 * Swaps five specific int literals in Sodium's ColorTheme static initializer for other values;
 * each method matches one literal and returns its replacement whatever it receives. With require =
 * 0, a missing literal or an absent Sodium simply leaves that value alone.
 */
package com.ixnovik.survival.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.ColorTheme", remap = false)
abstract class SodiumColorThemeMixin {
    /**
     * Without an ordinal, every occurrence of the matched literal in the initializer is replaced,
     * not only the first.
     */
    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = -1796955), require = 0)
    private static int dtcSurvival$replacePresetOne(int color) {
        return -2831690;
    }

    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = -5532444), require = 0)
    private static int dtcSurvival$replacePresetTwo(int color) {
        return -6910338;
    }

    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = -3283820), require = 0)
    private static int dtcSurvival$replacePresetThree(int color) {
        return -9672868;
    }

    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = -2911004), require = 0)
    private static int dtcSurvival$replacePresetFour(int color) {
        return -1910070;
    }

    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = -1780844), require = 0)
    private static int dtcSurvival$replacePresetFive(int color) {
        return -5988717;
    }
}
