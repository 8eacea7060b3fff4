/*
 * Opens a menu for a player the NeoForge way: the extra data that the mod writes for the client
 * side of the menu goes to the player's client in a packet tagged with the menu's container id,
 * sent as the menu is built and so before the game's open-screen packet. The client keeps the
 * data until the menu type's factory builds that menu and takes it with zusatzDaten.
 */
package de.calsator.neofab;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;

/** Menüs mit Zusatzdaten öffnen. */
public final class Menue {
    private Menue() {
    }

    /** Auf dem Klienten: die Zusatzdaten je Container-Kennung, bis das Menü gebaut wird. */
    private static final Map<Integer, RegistryFriendlyByteBuf> ZUSATZ = new ConcurrentHashMap<>();

    /** Die Zusatzdaten eines Menüs an den Klienten. */
    public record Paket(int kennung, byte[] daten) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Paket> TYP =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NeoFab.ID, "menue_zusatz"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Paket> CODEC = StreamCodec.of(
                (puffer, paket) -> puffer.writeVarInt(paket.kennung()).writeByteArray(paket.daten()),
                puffer -> new Paket(puffer.readVarInt(), puffer.readByteArray()));

        @Override
        public CustomPacketPayload.Type<Paket> type() {
            return TYP;
        }
    }

    @SuppressWarnings("unchecked")
    public static OptionalInt oeffnen(Object spieler, MenuProvider anbieter, Consumer<?> zusatzDaten) {
        var s = (ServerPlayer) spieler;
        if (zusatzDaten == null) return s.openMenu(anbieter);
        var puffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), s.registryAccess());
        ((Consumer<RegistryFriendlyByteBuf>) zusatzDaten).accept(puffer);
        var daten = ByteBufUtil.getBytes(puffer);
        // Das Spiel schickt den Bildschirm gleich nach dem Bau des Menüs: die Daten gehen beim Bau voraus.
        return s.openMenu(new SimpleMenuProvider((kennung, inventar, p) -> {
            var menue = anbieter.createMenu(kennung, inventar, p);
            if (menue != null) Netz.anSpieler(s, new Paket(kennung, daten));
            return menue;
        }, anbieter.getDisplayName()));
    }

    /** Auf dem Klienten: behält die Zusatzdaten, bis das Menü mit ihrer Kennung gebaut wird. */
    public static void empfangen(Paket paket, IPayloadContext kontext) {
        ZUSATZ.put(paket.kennung(), new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(paket.daten()),
                kontext.player().registryAccess()));
    }

    /** Nimmt die Zusatzdaten des Menüs mit der Kennung; ohne welche {@code null}. */
    public static RegistryFriendlyByteBuf zusatzDaten(int kennung) {
        return ZUSATZ.remove(kennung);
    }
}
