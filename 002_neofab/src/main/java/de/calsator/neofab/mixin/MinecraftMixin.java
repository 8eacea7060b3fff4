/*
 * Intercepts attack, continued attack, item use and pick actions at the start of the corresponding
 * Minecraft methods and fires InputEvent.InteractionKeyMappingTriggered through one shared helper.
 * Each hook passes an int kind (0 for attack, 1 for use, 2 for pick), the matching key mapping
 * from options and a hand. When the helper reports a cancellation, the hook aborts the original
 * method. Unlike the other hooks in this package, the helper posts without first checking
 * Bus.GLOBAL.hat.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.InputEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Löst {@link InputEvent.InteractionKeyMappingTriggered} an den
 *  klientseitigen Interaktionen von {@link Minecraft} aus: Angriff,
 *  Benutzen, mittlere Maustaste (Block/Entität wählen). Das Abbrechen des Ereignisses
 *  blockiert die Standardaktion. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * The shadowed player may be null, which the helper checks before posting; options supplies
     * the key mappings.
     */
    @Shadow public LocalPlayer player;
    @Shadow @Final public Options options;

    /** Löst das Ereignis aus und liefert true (= die Zielmethode soll
     *  abbrechen), wenn es abgebrochen wurde; schwingt dann bei Bedarf die Hand. */
    private boolean neofab$abgebrochen(int art, KeyMapping taste, InteractionHand hand) {
        // Without a local player no event is posted and the action proceeds unchanged.
        if (this.player == null) return false;
        InputEvent.InteractionKeyMappingTriggered ev = Bus.GLOBAL.post(
                new InputEvent.InteractionKeyMappingTriggered(art, taste, hand));
        if (!ev.isCanceled()) return false;
        // The hand swings only for a cancelled event that asks for it, so cancelling can still
        // give visual feedback.
        if (ev.shouldSwingHand()) this.player.swing(hand);
        return true;
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void neofab$angriff(CallbackInfoReturnable<Boolean> cir) {
        if (this.neofab$abgebrochen(0, this.options.keyAttack, InteractionHand.MAIN_HAND)) {
            // startAttack returns a boolean, so the cancellation is expressed as a false return
            // value.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void neofab$weiter(boolean istLinksklick, CallbackInfo ci) {
        // The condition short-circuits, so no event is posted when the flag is false.
        if (istLinksklick && this.neofab$abgebrochen(0, this.options.keyAttack, InteractionHand.MAIN_HAND)) {
            ci.cancel();
        }
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void neofab$benutzen(CallbackInfo ci) {
        // Hands are tried in InteractionHand.values() order, and the first cancelled one stops
        // everything. For example, if the main hand is cancelled, the off hand gets no event; if
        // neither is cancelled, both are posted and the original runs.
        for (InteractionHand hand : InteractionHand.values()) {
            if (this.neofab$abgebrochen(1, this.options.keyUse, hand)) {
                ci.cancel();
                return;
            }
        }
    }

    @Inject(method = "pickBlockOrEntity", at = @At("HEAD"), cancellable = true)
    private void neofab$auswahl(CallbackInfo ci) {
        // Pick uses kind 2 and always the main hand.
        if (this.neofab$abgebrochen(2, this.options.keyPickItem, InteractionHand.MAIN_HAND)) {
            ci.cancel();
        }
    }
}
