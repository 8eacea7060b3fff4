/*
 * Identifies a recovery marker by its own id and the owner's UUID, plus whether it has been
 * opened. CODEC serves saved data and STREAM_CODEC the network. Both decode through the canonical
 * constructor, so a null id or owner is always rejected.
 */
package com.ixnovik.survival.recovery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record RecoveryMarkerIdentity(UUID id, UUID owner, boolean opened) {
    public static final Codec<RecoveryMarkerIdentity> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("id")
                    .forGetter(RecoveryMarkerIdentity::id),
            UUIDUtil.CODEC.fieldOf("owner")
                    .forGetter(RecoveryMarkerIdentity::owner),
            Codec.BOOL.fieldOf("opened")
                    .forGetter(RecoveryMarkerIdentity::opened)
    ).apply(instance, RecoveryMarkerIdentity::new));

    /**
     * Writes id, owner, then opened, and decode reads them back in the same order: two 16-byte
     * UUIDs and one byte, 33 bytes in all. Changing the order on one side only breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecoveryMarkerIdentity> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RecoveryMarkerIdentity decode(RegistryFriendlyByteBuf buffer) {
                    return new RecoveryMarkerIdentity(
                            buffer.readUUID(), buffer.readUUID(), buffer.readBoolean()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, RecoveryMarkerIdentity identity) {
                    buffer.writeUUID(identity.id());
                    buffer.writeUUID(identity.owner());
                    buffer.writeBoolean(identity.opened());
                }
            };

    public RecoveryMarkerIdentity {
        Objects.requireNonNull(id);
        Objects.requireNonNull(owner);
    }

    /**
     * Returns a new identity with opened set and id and owner unchanged; calling it again gives an
     * equal value.
     */
    public RecoveryMarkerIdentity afterOpen() {
        return new RecoveryMarkerIdentity(id, owner, true);
    }
}
