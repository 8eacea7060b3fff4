/*
 * Opens a menu for a player the NeoForge way: the extra data that the mod writes for the client
 * side of the menu is written into a buffer and kept for the player until the client's menu
 * factory reads it with zusatzDaten.
 */
package de.calsator.neofab;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.OptionalInt;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

/** Menüs mit Zusatzdaten öffnen. */
public final class Menue {
    private Menue() {
    }

    /** Zusatzdaten des zuletzt geöffneten Menüs je Spieler. */
    private static final Map<Player, RegistryFriendlyByteBuf> ZUSATZ = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public static OptionalInt oeffnen(Object spieler, MenuProvider anbieter, Consumer<?> zusatzDaten) {
        var s = (ServerPlayer) spieler;
        if (zusatzDaten != null) {
            var puffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), s.registryAccess());
            ((Consumer<RegistryFriendlyByteBuf>) zusatzDaten).accept(puffer);
            synchronized (ZUSATZ) {
                ZUSATZ.put(s, puffer);
            }
        }
        return s.openMenu(anbieter);
    }

    /** Nimmt die Zusatzdaten des Menüs, das dem Spieler zuletzt geöffnet wurde; ohne welche {@code null}. */
    public static RegistryFriendlyByteBuf zusatzDaten(Player spieler) {
        synchronized (ZUSATZ) {
            return ZUSATZ.remove(spieler);
        }
    }
}
