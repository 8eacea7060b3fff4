// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The client's play-phase payload receivers and its sending to the server. A receiver is kept per
 * payload type; what the client sends is kept in order and handed to the integrated server's receiver, and
 * {@link #receive} hands a payload from the server to its receiver.
 */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final List<CustomPacketPayload> SENT = new ArrayList<>();

    private ClientPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload arrived: the client and its player. */
    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }

    /** Registers the receiver of a payload type; false when the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Sends a payload to the server: the integrated server hands it at once to its receiver, with the server's player
     *  of this client's player. */
    public static void send(CustomPacketPayload payload) {
        synchronized (ClientPlayNetworking.class) {
            SENT.add(payload);
        }
        var connection = Minecraft.getInstance().getConnection();
        var player = connection == null ? null : connection.serverPlayer();
        if (player != null) ServerPlayNetworking.receive(player, payload);
    }

    /** The payloads sent to the server so far, in order. */
    public static synchronized List<CustomPacketPayload> sent() {
        return List.copyOf(SENT);
    }

    /** Hands a payload from the server to the receiver of its type; false when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload, Context context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, context);
        return true;
    }
}
