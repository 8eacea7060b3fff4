/*
 * Posts InputEvent.Key after the keyboard handler has handled a key event, as NeoForge does at the
 * end of KeyboardHandler.keyPress, so listeners see the key mappings as the press left them.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.InputEvent;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst {@link InputEvent.Key} aus, nachdem {@link KeyboardHandler} eine Taste verarbeitet hat. */
@Mixin(KeyboardHandler.class)
public abstract class TastaturMixin {

    @Inject(method = "keyPress", at = @At("RETURN"))
    private void neofab$taste(long fenster, int aktion, KeyEvent ereignis, CallbackInfo ci) {
        Bus.GLOBAL.post(new InputEvent.Key(ereignis, aktion));
    }
}
