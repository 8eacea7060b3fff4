package de.calsator.neofab.haken;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.CriticalHitEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Die statischen Haken, die {@link Umformen} in umgeformte Minecraft-Klassen einsetzt. */
public final class Haken {
    private Haken() {
    }

    /** Der Spieler hinter einer Entität für die Hilfsmethoden, die einen ServerPlayer erwarten;
     *  null, wenn sie keiner ist. */
    public static ServerPlayer alsSpieler(LivingEntity entity) {
        return entity instanceof ServerPlayer spieler ? spieler : null;
    }

    /** Ein Nahkampftreffer: ob er kritisch ist, entscheidet das Ereignis auf dem Spiel-Bus; der
     *  Faktor beginnt beim Wert des Spiels, 1.5. */
    public static CriticalHitEvent kritisch(Player player, Entity target, boolean kritisch) {
        return NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, target, 1.5F, kritisch));
    }
}
