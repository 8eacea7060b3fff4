/*
 * Describes a motor user by entity id: its `State`, its refuel progress in ticks, a `MotorContact`
 * network id and a fuel slot. `write` sends the fields in record order. `read` clamps or replaces
 * out-of-range values instead of failing, whereas a direct constructor call throws on the same
 * values.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.motor.MotorContact;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MotorStatePayload(
    int actorId,
    State state,
    int refuelTicks,
    int contact,
    int fuelSlot
) implements CustomPacketPayload {
    /**
     * Highest fuel slot that can be sent. A slot of -1 means there is no fuel slot.
     */
    public static final int MAX_SLOT = 255;

    public static final String VERSION = "motor-2";

    public static final Type<MotorStatePayload> TYPE =
            new Type<>(DtcSurvivalMod.id("motor_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MotorStatePayload> STREAM_CODEC =
            StreamCodec.of(MotorStatePayload::write, MotorStatePayload::read);

    public MotorStatePayload {
        if (actorId < 0) {
            throw new IllegalArgumentException("actorId must not be negative");
        }
        if (state == null) {
            throw new IllegalArgumentException("state must not be null");
        }
        if (refuelTicks < 0 || refuelTicks > 200) {
            throw new IllegalArgumentException("refuel ticks out of range");
        }
        // Contact 0 is always accepted, even when no `MotorContact` maps to it, which lets 0 mean
        // "no contact".
        if (MotorContact.byNetworkId(contact) == null && contact != 0) {
            throw new IllegalArgumentException("unknown contact");
        }
        if (fuelSlot < -1 || fuelSlot > MAX_SLOT) {
            throw new IllegalArgumentException("fuel slot out of range");
        }
    }

    public static MotorStatePayload of(
        int actorId,
        State state,
        int refuelTicks,
        int contact
    ) {
        // Leaves the fuel slot at -1.
        return new MotorStatePayload(actorId, state, refuelTicks, contact, -1);
    }

    /**
     * Clamps every field. For example, a `refuelTicks` of 500 becomes 200, -3 becomes 0, a
     * negative `actorId` becomes 0, a slot of 300 becomes -1, and an unknown contact becomes 0.
     */
    private static MotorStatePayload read(RegistryFriendlyByteBuf buffer) {
        var actorId = Math.max(0, buffer.readVarInt());
        var state = State.byNetworkId(buffer.readUnsignedByte());
        var refuelTicks = Math.max(0, Math.min(200, buffer.readVarInt()));
        var contact = buffer.readUnsignedByte();
        var fuelSlot = buffer.readVarInt();
        return new MotorStatePayload(
                actorId,
                state,
                refuelTicks,
                MotorContact.byNetworkId(contact) == null ? 0 : contact,
                fuelSlot < 0 || fuelSlot > MAX_SLOT ? -1 : fuelSlot
        );
    }

    private static void write(RegistryFriendlyByteBuf buffer, MotorStatePayload payload) {
        buffer.writeVarInt(payload.actorId);
        // The state goes out as its ordinal and comes back through `byNetworkId`, so reordering
        // `State` changes what the wire values mean.
        buffer.writeByte(payload.state.ordinal());
        buffer.writeVarInt(payload.refuelTicks);
        buffer.writeByte(payload.contact);
        buffer.writeVarInt(payload.fuelSlot);
    }

    /**
     * For contact 0 this can return null when no `MotorContact` has that id.
     */
    public MotorContact contactKind() {
        return MotorContact.byNetworkId(contact);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum State {
        IDLE,
        CUTTING,
        REFUELLING,
        EMPTY;

        /**
         * Any id outside the enum's range falls back to `IDLE` rather than throwing.
         */
        static State byNetworkId(int networkId) {
            var values = values();
            return networkId >= 0 && networkId < values.length
                    ? values[networkId]
                    : IDLE;
        }
    }
}
