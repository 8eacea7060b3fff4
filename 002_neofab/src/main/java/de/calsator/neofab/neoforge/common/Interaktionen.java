package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;

/** Reicht Fabrics Rückrufe für das Benutzen und Anschlagen als NeoForges Klick-Ereignisse weiter.
 *  Ein abgebrochenes Ereignis beendet die Handlung mit seinem Ergebnis (ohne eigenes mit FAIL);
 *  sonst handelt das Spiel weiter. */
public final class Interaktionen {
    private static boolean angemeldet;

    private Interaktionen() {
    }

    /** Meldet die Rückrufe bei Fabric an, nur beim ersten Aufruf; NeoFab ruft es beim Start auf. */
    public static synchronized void anmelden() {
        if (angemeldet) {
            return;
        }
        angemeldet = true;
        UseBlockCallback.EVENT.register((spieler, welt, hand, treffer) -> {
            var event = NeoForge.EVENT_BUS.post(
                    new PlayerInteractEvent.RightClickBlock(spieler, hand, treffer.getBlockPos(), treffer));
            if (event.isCanceled()) {
                return ergebnis(event);
            }
            // Weder Block noch Gegenstand sollen reagieren: die Handlung endet hier.
            return event.getUseBlock() == TriState.FALSE && event.getUseItem() == TriState.FALSE
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        UseItemCallback.EVENT.register((spieler, welt, hand) -> {
            var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(spieler, hand));
            return event.isCanceled() ? ergebnis(event) : InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((spieler, welt, hand, ziel, treffer) -> {
            var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(spieler, hand, ziel));
            return event.isCanceled() ? ergebnis(event) : InteractionResult.PASS;
        });
        AttackBlockCallback.EVENT.register((spieler, welt, hand, pos, seite) -> {
            var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(spieler, pos, seite,
                    PlayerInteractEvent.LeftClickBlock.Action.START));
            return event.isCanceled() ? InteractionResult.FAIL : InteractionResult.PASS;
        });
    }

    private static InteractionResult ergebnis(PlayerInteractEvent event) {
        var ergebnis = event.getCancellationResult();
        return ergebnis == InteractionResult.PASS ? InteractionResult.FAIL : ergebnis;
    }
}
