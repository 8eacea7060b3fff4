/*
 * Reports a heavy attack by one entity to its receiver: the phase (windup, impact or cancel), the
 * attack style, what the impact hit, and windup and recovery tick counts. The three factories take
 * style and timing from a HeavyAttackProfile and set recovery to cooldown minus windup. Each enum
 * travels as its ordinal in one unsigned byte. Decode maps an unknown ordinal to a fallback
 * constant rather than failing, but the constructor still throws on a negative actor id or on
 * timing out of range.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.combat.HeavyAttackProfile;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HeavyAttackFeedbackPayload(
    int actorId,
    Phase phase,
    HeavyAttackProfile.Style style,
    Impact impact,
    int windupTicks,
    int recoveryTicks
) implements CustomPacketPayload {
    public static final Type<HeavyAttackFeedbackPayload> TYPE = new Type<>(
        DtcSurvivalMod.id("heavy_attack_feedback")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, HeavyAttackFeedbackPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public HeavyAttackFeedbackPayload decode(RegistryFriendlyByteBuf buffer) {
                return new HeavyAttackFeedbackPayload(
                    buffer.readVarInt(),
                    Phase.byNetworkId(buffer.readUnsignedByte()),
                    styleByNetworkId(buffer.readUnsignedByte()),
                    Impact.byNetworkId(buffer.readUnsignedByte()),
                    buffer.readVarInt(),
                    buffer.readVarInt()
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, HeavyAttackFeedbackPayload payload) {
                buffer.writeVarInt(payload.actorId());
                // Ordinals tie the wire format to declaration order, so reordering or inserting
                // constants in Phase, Impact or Style changes what the receiver decodes unless
                // both sides change together.
                buffer.writeByte(payload.phase().ordinal());
                buffer.writeByte(payload.style().ordinal());
                buffer.writeByte(payload.impact().ordinal());
                buffer.writeVarInt(payload.windupTicks());
                buffer.writeVarInt(payload.recoveryTicks());
            }
        };

    public HeavyAttackFeedbackPayload {
        if (actorId < 0) {
            throw new IllegalArgumentException("actorId must not be negative");
        }
        if (phase == null || style == null || impact == null) {
            throw new IllegalArgumentException("heavy attack feedback enums must not be null");
        }
        // Windup must be 0 to 40 ticks and recovery 0 to 60. A decoded packet outside these bounds
        // throws during decode.
        if (windupTicks < 0
            || windupTicks > 40
            || recoveryTicks < 0
            || recoveryTicks > 60) {
            throw new IllegalArgumentException("heavy attack feedback timing is outside its bounded range");
        }
    }

    /**
     * Recovery is cooldown minus windup: a cooldown of 30 and a windup of 10 give 20. A profile
     * whose cooldown is shorter than its windup gives a negative value, and the constructor
     * throws.
     */
    public static HeavyAttackFeedbackPayload windup(int actorId, HeavyAttackProfile profile) {
        return new HeavyAttackFeedbackPayload(
            actorId,
            Phase.WINDUP,
            profile.style(),
            Impact.NONE,
            profile.windupTicks(),
            profile.cooldownTicks() - profile.windupTicks()
        );
    }

    /**
     * Only this factory passes through the caller's impact kind. windup and cancel always send
     * Impact.NONE.
     */
    public static HeavyAttackFeedbackPayload impact(
        int actorId,
        HeavyAttackProfile profile,
        Impact impact
    ) {
        return new HeavyAttackFeedbackPayload(
            actorId,
            Phase.IMPACT,
            profile.style(),
            impact,
            profile.windupTicks(),
            profile.cooldownTicks() - profile.windupTicks()
        );
    }

    public static HeavyAttackFeedbackPayload cancel(int actorId, HeavyAttackProfile profile) {
        return new HeavyAttackFeedbackPayload(
            actorId,
            Phase.CANCEL,
            profile.style(),
            Impact.NONE,
            profile.windupTicks(),
            profile.cooldownTicks() - profile.windupTicks()
        );
    }

    /**
     * readUnsignedByte yields 0 to 255, so in practice only the upper bound can fail. Any id past
     * the last style decodes as BALANCED.
     */
    private static HeavyAttackProfile.Style styleByNetworkId(int networkId) {
        HeavyAttackProfile.Style[] styles = HeavyAttackProfile.Style.values();
        return networkId >= 0 && networkId < styles.length
            ? styles[networkId]
            : HeavyAttackProfile.Style.BALANCED;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Phase {
        WINDUP,
        IMPACT,
        CANCEL;

        /**
         * An unknown phase id decodes as CANCEL.
         */
        private static Phase byNetworkId(int networkId) {
            Phase[] phases = values();
            return networkId >= 0 && networkId < phases.length
                ? phases[networkId]
                : CANCEL;
        }
    }

    public enum Impact {
        NONE,
        MISS,
        ENTITY,
        BLOCK;

        /**
         * An unknown impact id decodes as NONE.
         */
        private static Impact byNetworkId(int networkId) {
            Impact[] impacts = values();
            return networkId >= 0 && networkId < impacts.length
                ? impacts[networkId]
                : NONE;
        }
    }
}
