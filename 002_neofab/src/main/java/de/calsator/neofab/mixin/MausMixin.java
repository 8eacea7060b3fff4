/*
 * Posts InputEvent.MouseButton.Pre before the mouse handler handles a button and .Post after it,
 * through ClientHooks as NeoForge's MouseHandler.onButton does. A cancelled Pre keeps the button
 * from the game, and then no Post follows.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.neoforge.client.ClientHooks;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst {@link de.calsator.neofab.neoforge.client.event.InputEvent.MouseButton} vor und nach
 *  der Verarbeitung einer Maustaste aus; ein Abbruch von Pre hält sie vom Spiel fern. */
@Mixin(MouseHandler.class)
public abstract class MausMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void neofab$vorher(long fenster, MouseButtonInfo taste, int aktion, CallbackInfo ci) {
        if (ClientHooks.onMouseButtonPre(taste, aktion)) ci.cancel();
    }

    @Inject(method = "onButton", at = @At("RETURN"))
    private void neofab$nachher(long fenster, MouseButtonInfo taste, int aktion, CallbackInfo ci) {
        ClientHooks.onMouseButtonPost(taste, aktion);
    }
}
