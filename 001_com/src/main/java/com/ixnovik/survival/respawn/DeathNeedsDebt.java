/*
 * Holds a one-time debt made of an owner, a random death id and a world seed, stored as an entity
 * attachment. Both the codec and the attachment serializer refuse any value that is not payable,
 * so NONE and values from other schemas are never persisted. owedBy then ties a payable debt to
 * one player and one world.
 */
package com.ixnovik.survival.respawn;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import de.calsator.neofab.neoforge.attachment.AttachmentType;

/**
 * The reserve-once promise owed by one observed death.
 *
 * <p>It records the owner, a fresh death identity and the world seed. The NIL sentinel is not a death identity, and
 * only payable values are serialized.
 */
public record DeathNeedsDebt(int schemaVersion, UUID owner, UUID death, long worldSeed) {

    public static final int CURRENT_SCHEMA = 1;

    /**
     * Marks "no owner" and "no death"; payable rejects a debt whose owner or death equals it.
     */
    private static final UUID NIL = new UUID(0L, 0L);

    /** Default attachment value; never payable. */
    public static final DeathNeedsDebt NONE = new DeathNeedsDebt(0, NIL, NIL, 0L);

    private static final MapCodec<DeathNeedsDebt> RAW_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("schema_version").forGetter(DeathNeedsDebt::schemaVersion),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(DeathNeedsDebt::owner),
            UUIDUtil.CODEC.fieldOf("death").forGetter(DeathNeedsDebt::death),
            Codec.LONG.fieldOf("world_seed").forGetter(DeathNeedsDebt::worldSeed)
    ).apply(instance, DeathNeedsDebt::new));

    /**
     * Both directions go through checked, so decoding stored data with another schema version or
     * nil ids fails instead of yielding an unpayable debt.
     */
    public static final MapCodec<DeathNeedsDebt> CODEC = RAW_CODEC.flatXmap(
            DeathNeedsDebt::checked,
            DeathNeedsDebt::checked
    );

    public DeathNeedsDebt {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(death, "death");
    }

    public static AttachmentType<DeathNeedsDebt> attachmentType() {
        // NONE is the default value, and the serialize predicate skips writing any value that is
        // not payable.
        return AttachmentType.builder(() -> NONE)
                .serialize(CODEC, DeathNeedsDebt::payable)
                .build();
    }

    public static DeathNeedsDebt of(UUID ownerId, long worldSeed) {
        // Each call draws a new random death id, so every recorded death gets its own identity.
        return new DeathNeedsDebt(CURRENT_SCHEMA, ownerId, UUID.randomUUID(), worldSeed);
    }

    /** A current-schema promise with a non-nil owner and death. */
    public boolean payable() { return schemaVersion == CURRENT_SCHEMA && !NIL.equals(owner) && !NIL.equals(death); }

    /** Whether this current promise belongs to exactly this player and world. */
    public boolean owedBy(UUID playerId, long currentWorldSeed) {
        // A debt recorded under another owner or world seed is refused even when otherwise valid;
        // for example, a debt with seed 42 checked against seed 43 returns false.
        return payable() && owner.equals(playerId) && worldSeed == currentWorldSeed;
    }

    private static DataResult<DeathNeedsDebt> checked(DeathNeedsDebt debt) {
        return debt.payable() ? DataResult.success(debt)
                : DataResult.error(() -> "Unpayable death needs debt " + debt);
    }
}
