package de.calsator.neofab.neoforge.network.registration;

import de.calsator.neofab.Anhang;
import de.calsator.neofab.Menue;
import de.calsator.neofab.Netz;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;
import de.calsator.neofab.neoforge.network.payload.AdvancedContainerSetDataPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Welche Pakete angemeldet sind, mit der Version ihres Registrars; was ankommt, geht über NeoFabs
 *  {@link Netz} an die Handler. */
public final class NetworkRegistry {
    /** Pakete an die Klienten: Kennung und Version. */
    private static final Map<Identifier, String> ZUM_KLIENT = new ConcurrentHashMap<>();
    /** Pakete an den Server: Kennung und Version. */
    private static final Map<Identifier, String> ZUM_SERVER = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void zumKlient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PayloadRegistrar registrar) {
        if (ZUM_KLIENT.putIfAbsent(type.id(), registrar.version()) != null) {
            throw new IllegalStateException("Paket doppelt angemeldet: " + type.id());
        }
        if (handler != null) {
            Netz.zumKlient(type, codec, handler);
        } else {
            // Den Handler meldet der Klient selbst an; hier nur die Form des Pakets.
            PayloadTypeRegistry.playS2C().register(type, codec);
        }
    }

    static <T extends CustomPacketPayload> void zumServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PayloadRegistrar registrar) {
        if (ZUM_SERVER.putIfAbsent(type.id(), registrar.version()) != null) {
            throw new IllegalStateException("Paket doppelt angemeldet: " + type.id());
        }
        Netz.zumServer(type, codec, handler);
    }

    /** Ob die Verbindung des Lauschers den Kanal des Pakets ausgehandelt hat. Beide Seiten tragen
     *  dieselben Mods, also jedes angemeldete Paket, gleich in welche Richtung es geht. */
    public static boolean hasChannel(Object listener, Identifier payloadId) {
        return ZUM_KLIENT.containsKey(payloadId) || ZUM_SERVER.containsKey(payloadId);
    }

    public static boolean hasChannel(Object listener, CustomPacketPayload.Type<?> type) {
        return hasChannel(listener, type.id());
    }

    /** Die Version, unter der das Paket angemeldet ist, oder null. */
    public static String version(Identifier payloadId) {
        var version = ZUM_KLIENT.get(payloadId);
        return version != null ? version : ZUM_SERVER.get(payloadId);
    }

    /** NeoForges eigene Pakete: die Menüdaten mit vollem Zahlenbereich, die Zusatzdaten beim Öffnen
     *  und die Werte gesendeter Anhänge. */
    public static void eigeneAnmelden() {
        if (ZUM_KLIENT.containsKey(AdvancedContainerSetDataPayload.TYPE.id())) {
            return;
        }
        new PayloadRegistrar("1").playToClient(AdvancedContainerSetDataPayload.TYPE,
                AdvancedContainerSetDataPayload.STREAM_CODEC, AdvancedContainerSetDataPayload::handle)
                .playToClient(Menue.Paket.TYP, Menue.Paket.CODEC, Menue::empfangen)
                .playToClient(Anhang.Paket.TYP, Anhang.Paket.CODEC, Anhang::empfangen);
    }
}
