/*
 * Carries a client's movement keys to the server as a single byte and turns the last received
 * state into a world-space move direction. On the client, clientTick packs the seven key flags
 * with Input.bits and sends a Payload only when they differ from the last packet. On the server,
 * the handler installed by register unpacks the byte with Input.of and stores it per player UUID
 * in LAST. lastClientInput and lastClientMoveIntent read that map and fall back to all keys
 * released, and a logout listener drops each entry. register must run before packets arrive, since
 * it both hooks that cleanup and installs the receive handler.
 */
package com.ixnovik.survival.port;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class PlayerInputs {

    private PlayerInputs() {
    }

    /**
     * The wire format is one byte, and only the low seven bits are ever set, so the cast value is
     * never negative.
     */
    public record Payload(byte flags) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "b7_survival", "port_player_input"));
        public static final StreamCodec<ByteBuf, Payload> STREAM_CODEC =
                ByteBufCodecs.BYTE.map(Payload::new, Payload::flags);

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump,
                        boolean shift, boolean sprint) {
        public static final Input EMPTY = new Input(false, false, false, false, false, false, false);

        /**
         * The bit order is forward 0x01 through sprint 0x40, so forward plus jump gives 0x11; of
         * must use the same masks or keys arrive swapped.
         */
        int bits() {
            return (forward ? 0x01 : 0) | (backward ? 0x02 : 0) | (left ? 0x04 : 0)
                    | (right ? 0x08 : 0) | (jump ? 0x10 : 0) | (shift ? 0x20 : 0) | (sprint ? 0x40 : 0);
        }

        static Input of(int bits) {
            return new Input((bits & 0x01) != 0, (bits & 0x02) != 0, (bits & 0x04) != 0,
                    (bits & 0x08) != 0, (bits & 0x10) != 0, (bits & 0x20) != 0, (bits & 0x40) != 0);
        }
    }

    /**
     * Server-side store keyed by player UUID: the payload handler writes to it, the accessors read
     * it, and the logout listener removes entries.
     */
    private static final Map<UUID, Input> LAST = new ConcurrentHashMap<>();
    /**
     * Client-side record of the last sent state; null forces the next enabled tick to send.
     */
    private static Input lastSent = null;

    private static boolean logoutHooked = false;

    public static void register(RegisterPayloadHandlersEvent event) {
        // Guards against repeated register calls adding more than one logout listener.
        if (!logoutHooked) {
            logoutHooked = true;
            NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent leave) ->
                    LAST.remove(leave.getEntity().getUUID()));
        }

        event.registrar("port-input-1").playToServer(Payload.TYPE, Payload.STREAM_CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer server) {
                LAST.put(server.getUUID(), Input.of(payload.flags()));
            }
        });
    }

    public static void clientTick(boolean forward, boolean backward, boolean left, boolean right,
                                  boolean jump, boolean shift, boolean sprint, boolean windows) {
        // While disabled nothing is sent and the server keeps whatever it last received; clearing
        // lastSent makes the first enabled tick resend even an unchanged state.
        if (!windows) {
            lastSent = null;
            return;
        }
        Input current = new Input(forward, backward, left, right, jump, shift, sprint);
        if (!current.equals(lastSent)) {
            lastSent = current;
            PacketDistributor.sendToServer(new Payload((byte) current.bits()));
        }
    }

    public static Input lastClientInput(ServerPlayer player) {
        return LAST.getOrDefault(player.getUUID(), Input.EMPTY);
    }

    public static Vec3 lastClientMoveIntent(ServerPlayer player) {
        Input in = lastClientInput(player);
        // Opposite keys cancel out: left and right together give 0, left alone gives +1 and right
        // alone gives -1, and forward/backward work the same way.
        float sideways = in.left() == in.right() ? 0.0F : (in.left() ? 1.0F : -1.0F);
        float forward = in.forward() == in.backward() ? 0.0F : (in.forward() ? 1.0F : -1.0F);
        Vec3 raw = new Vec3(sideways, 0.0, forward);
        double len = raw.lengthSqr();
        // With no keys pressed, or with only cancelling pairs, the result is zero before any
        // rotation.
        if (len < 1.0E-7) {
            return Vec3.ZERO;
        }
        // A diagonal such as forward+left is (1,0,1) with squared length 2, so it is normalised to
        // about (0.707,0,0.707); a single key has squared length 1 and is kept as is.
        Vec3 unit = len > 1.0 ? raw.normalize() : raw;
        float yaw = player.getYRot();
        float sin = Mth.sin(yaw * (float) (Math.PI / 180.0));
        float cos = Mth.cos(yaw * (float) (Math.PI / 180.0));
        unit = unit.scale(1.0);
        // Rotates the local vector by the yaw in degrees: at yaw 0 it passes through unchanged,
        // while at yaw 90 sin is 1 and cos is 0, so forward (0,0,1) becomes (-1,0,0).
        return new Vec3(unit.x * cos - unit.z * sin, unit.y, unit.z * cos + unit.x * sin);
    }
}
