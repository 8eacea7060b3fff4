/*
 * Sends a snapshot of hazard profiles with one slot per badge type, in BadgeType.ordered() order,
 * tagged with a generation number. from builds the slots from a catalog and puts Entry.DISABLED
 * where the catalog has no profile. The codec writes an active flag for each slot and adds four
 * values only for active slots. Both decode and the constructor reject a slot count that differs
 * from the number of badge types, so a receiver can find a type's profile by its position.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.badge.HazardProfile;
import com.ixnovik.survival.badge.HazardProfileCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HazardProfileSyncPayload(long generation, List<Entry> profiles) implements CustomPacketPayload {
    public static final Type<HazardProfileSyncPayload> TYPE = new Type<>(
        DtcSurvivalMod.id("hazard_profiles")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, HazardProfileSyncPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public HazardProfileSyncPayload decode(RegistryFriendlyByteBuf buffer) {
                long generation = buffer.readVarLong();
                int count = buffer.readVarInt();
                // The count is checked before it sizes the list, so a huge value from the wire
                // cannot allocate. A mismatch also means the two sides disagree on the badge
                // types.
                if (count != BadgeType.ordered().size()) {
                    throw new IllegalArgumentException("invalid hazard profile count");
                }
                List<Entry> profiles = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    // Java evaluates constructor arguments left to right, so these reads follow
                    // the order encode writes them. An inactive slot reads nothing more and reuses
                    // the shared DISABLED entry.
                    profiles.add(buffer.readBoolean()
                        ? new Entry(
                            true,
                            buffer.readVarInt(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble()
                        )
                        : Entry.DISABLED);
                }
                return new HazardProfileSyncPayload(generation, profiles);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, HazardProfileSyncPayload payload) {
                buffer.writeVarLong(payload.generation());
                buffer.writeVarInt(payload.profiles().size());
                for (Entry entry : payload.profiles()) {
                    buffer.writeBoolean(entry.active());
                    if (entry.active()) {
                        buffer.writeVarInt(entry.warningTicks());
                        buffer.writeDouble(entry.exposurePerTick());
                        buffer.writeDouble(entry.protectedDecayPerTick());
                        buffer.writeDouble(entry.maximumExposure());
                    }
                }
            }
        };

    public HazardProfileSyncPayload {
        // Copying first makes the stored list immutable, so the size check below still holds
        // later.
        profiles = List.copyOf(profiles);
        if (generation < 0 || profiles.size() != BadgeType.ordered().size()) {
            throw new IllegalArgumentException("invalid hazard profile snapshot");
        }
    }

    public static HazardProfileSyncPayload from(long generation, HazardProfileCatalog catalog) {
        // Each slot's position is its badge type's index in BadgeType.ordered(). A type whose
        // catalog lookup is empty becomes DISABLED, which keeps the list at full length.
        List<Entry> profiles = BadgeType.ordered().stream()
            .map(type -> catalog.profile(type).map(Entry::from).orElse(Entry.DISABLED))
            .toList();
        return new HazardProfileSyncPayload(generation, profiles);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(
        boolean active,
        int warningTicks,
        double exposurePerTick,
        double protectedDecayPerTick,
        double maximumExposure
    ) {
        public static final Entry DISABLED = new Entry(
            false,
            0,
            0.0D,
            0.0D,
            0.0D
        );

        /**
         * An inactive entry must be all zeros, because encode skips its values and decode rebuilds
         * it as DISABLED. An active entry needs warningTicks of at least 1 and finite positive
         * doubles, so exposurePerTick of 0.0 or NaN throws.
         */
        public Entry {
            if (!active) {
                if (warningTicks != 0 || exposurePerTick != 0.0D
                    || protectedDecayPerTick != 0.0D || maximumExposure != 0.0D) {
                    throw new IllegalArgumentException("disabled hazard profile carries values");
                }
            } else if (warningTicks < 1
                || !positiveFinite(exposurePerTick)
                || !positiveFinite(protectedDecayPerTick)
                || !positiveFinite(maximumExposure)) {
                throw new IllegalArgumentException("invalid active hazard profile values");
            }
        }

        private static Entry from(HazardProfile profile) {
            return new Entry(
                true,
                profile.warningTicks(),
                profile.exposurePerTick(),
                profile.protectedDecayPerTick(),
                profile.maximumExposure()
            );
        }

        /**
         * NaN and both infinities fail isFinite. Zero and negative values fail the second test.
         */
        private static boolean positiveFinite(double value) {
            return Double.isFinite(value) && value > 0.0D;
        }
    }
}
