// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server's play-phase receivers and its sending to players. What it sends to a player goes as a
 * custom payload packet through that player's connection, if it has one (and is kept in order), and
 * {@link #receive} hands a payload from a player to the server's receiver of its type.
 */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final java.util.List<Sent> SENT = new java.util.ArrayList<>();

    /** A payload sent to a player. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.remove(type);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.playS2C().isRegistered(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        synchronized (SENT) {
            SENT.add(new Sent(player, payload));
        }
        if (player.connection != null) player.connection.send(payload);
    }

    /** The payloads sent to players so far, in order. */
    public static java.util.List<Sent> sent() {
        synchronized (SENT) {
            return java.util.List.copyOf(SENT);
        }
    }

    /** Hands a payload that the player sent to the server's receiver; false when none is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new Context(player));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The receiving side of one payload: the player who sent it. */
    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return null;
        }

        public PacketSender responseSender() {
            return payload -> send(player, payload);
        }
    }
}
