/*
 * Immutable set of held badges, one bit per BadgeType mask, with a one-byte packed form for
 * network use.
 */
package com.ixnovik.survival.badge;

import java.util.Objects;

/** Immutable four-bit set of held badges. */
public record BadgeStatus(int bits) {
    public static final int VALID_MASK = 0b1111;
    public static final BadgeStatus NONE = new BadgeStatus(0);

    /**
     * Only values 0 through 15 are accepted; for example, 16 or -1 throws.
     */
    public BadgeStatus { if ((bits & ~VALID_MASK) != 0 || bits < 0) throw new IllegalArgumentException("badge status must fit exactly four bits"); }

    /** Counts direct main/hotbar item ids only; nested and remote ids are ignored. */
    public static BadgeStatus fromDirectInventory(DirectInventorySnapshot inventory) {
        Objects.requireNonNull(inventory, "inventory");
        int value = 0;
        for (String id : inventory.directMainAndHotbar())
            value |= BadgeType.forItem(id).map(BadgeType::mask).orElse(0);
        return new BadgeStatus(value);
    }

    public boolean has(BadgeType type) { return (bits & Objects.requireNonNull(type, "type").mask()) != 0; }
    /**
     * A biome with no badge, Pine Forest included, is never protected.
     */
    public boolean protectsBiome(String biomeId) { return BadgeType.forBiome(biomeId).map(this::has).orElse(false); }
    public byte packedByte() { return (byte) bits; }
    /**
     * The byte is read unsigned, so 0x0F gives 15, while any higher bit set throws in the
     * constructor.
     */
    public static BadgeStatus fromPackedByte(byte packed) { return new BadgeStatus(Byte.toUnsignedInt(packed)); }
}
