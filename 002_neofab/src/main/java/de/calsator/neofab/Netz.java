/*
 * The network side of NeoFab. Payload types that mods register through NeoForge's registrar are
 * kept here with their codec and handler, one table per direction, and handed to Fabric's
 * networking by anmelden (server-bound) and NeoFabKlient (client-bound). Handlers receive a
 * context built from the receiving player; Fabric already runs play handlers on the game thread,
 * so queued work runs at once.
 */
package de.calsator.neofab;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** Paket-Tabellen und der Weg zu Fabrics Netzwerk. */
public final class Netz {
    private Netz() {
    }

    /** Handler der Pakete, die der Klient empfängt; NeoFabKlient meldet sie bei Fabric an. */
    @SuppressWarnings("rawtypes")
    public static final Map<CustomPacketPayload.Type<?>, IPayloadHandler> KLIENT = new ConcurrentHashMap<>();
    /** Handler der Pakete, die der Server empfängt. */
    @SuppressWarnings("rawtypes")
    public static final Map<CustomPacketPayload.Type<?>, IPayloadHandler> SERVER = new ConcurrentHashMap<>();
    /** Die schon bei Fabric angemeldeten Server-Empfänger. */
    private static final Map<CustomPacketPayload.Type<?>, Boolean> ANGEMELDET = new ConcurrentHashMap<>();

    /** Ein Pakettyp, den der Server an Klienten schickt. */
    public static <T extends CustomPacketPayload> void zumKlient(CustomPacketPayload.Type<T> typ,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadTypeRegistry.playS2C().register(typ, codec);
        KLIENT.put(typ, handler);
    }

    /** Ein Pakettyp, den Klienten an den Server schicken. */
    public static <T extends CustomPacketPayload> void zumServer(CustomPacketPayload.Type<T> typ,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PayloadTypeRegistry.playC2S().register(typ, codec);
        SERVER.put(typ, handler);
        if (ANGEMELDET.containsKey(typ)) ANGEMELDET.remove(typ);
    }

    /** Meldet die Server-Handler bei Fabric an, die dort noch fehlen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void anmelden() {
        for (var eintrag : SERVER.entrySet()) {
            if (ANGEMELDET.putIfAbsent(eintrag.getKey(), Boolean.TRUE) != null) continue;
            IPayloadHandler handler = eintrag.getValue();
            ServerPlayNetworking.registerGlobalReceiver((CustomPacketPayload.Type) eintrag.getKey(),
                    (paket, kontext) -> handler.handle(paket, kontext(kontext.player())));
        }
    }

    /** Schickt ein Paket an einen Spieler. */
    public static void anSpieler(ServerPlayer spieler, CustomPacketPayload paket) {
        ServerPlayNetworking.send(spieler, paket);
    }

    /** Schickt ein Paket vom Klienten an den Server. */
    public static void anServer(CustomPacketPayload paket) {
        ClientPlayNetworking.send(paket);
    }

    /** Schickt ein Paket über die Verbindung, zu der der Paket-Lauscher gehört. */
    public static void sendeUeber(Object handler, CustomPacketPayload paket) {
        if (handler instanceof ServerGamePacketListenerImpl spielerVerbindung) {
            anSpieler(spielerVerbindung.player, paket);
        } else {
            anServer(paket);
        }
    }

    /** Ob die Gegenseite des Lauschers den Pakettyp empfangen kann. */
    public static boolean hatKanal(Object handler, CustomPacketPayload.Type<?> typ) {
        return handler instanceof ServerGamePacketListenerImpl ? KLIENT.containsKey(typ) : SERVER.containsKey(typ);
    }

    /** Der Kontext, mit dem ein Handler ein Paket des Spielers bearbeitet. */
    public static IPayloadContext kontext(Player spieler) {
        return spieler instanceof ServerPlayer sp && sp.connection != null
                ? new Kontext(spieler, sp.connection, sp.connection.getConnection())
                : new Kontext(spieler, null, null);
    }

    /** Der Kontext auf dem Klienten: dessen Paket-Lauscher und Verbindung. */
    public static IPayloadContext kontext(Player spieler, Object lauscher, Connection verbindung) {
        return new Kontext(spieler, lauscher, verbindung);
    }

    /** Kontext eines empfangenen Pakets: der Spieler, an oder von dem es kam, und dessen Verbindung. */
    private record Kontext(Player player, Object listener, Connection connection) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable arbeit) {
            // Fabric ruft Play-Handler schon auf dem Spielfaden auf.
            arbeit.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> arbeit) {
            return CompletableFuture.completedFuture(arbeit.get());
        }

        @Override
        public void reply(CustomPacketPayload antwort) {
            if (player instanceof ServerPlayer spieler) {
                anSpieler(spieler, antwort);
            } else {
                anServer(antwort);
            }
        }
    }
}
