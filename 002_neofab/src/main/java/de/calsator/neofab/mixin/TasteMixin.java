/*
 * Wraps the static InputConstants.isKeyDown so that negative key codes, and codes for which the
 * original throws IndexOutOfBoundsException, both yield false instead of reaching or escaping the
 * original.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;

/** Macht {@link InputConstants#isKeyDown} sicher für negative Tastencodes
 *  und für Codes, bei denen der Originalaufruf eine
 *  {@link IndexOutOfBoundsException} wirft; solche Tasten gelten als nicht gedrückt. */
@Mixin(InputConstants.class)
public abstract class TasteMixin {

    @WrapMethod(method = "isKeyDown")
    private static boolean neofab$taste(Window fenster, int taste, Operation<Boolean> original) {
        // Negative codes return before the original is called at all.
        if (taste < 0) return false;
        try {
            return original.call(fenster, taste);
        } catch (IndexOutOfBoundsException vergessen) {
            return false;  // Taste außerhalb des gültigen Bereichs gilt als nicht gedrückt
        }
    }
}
