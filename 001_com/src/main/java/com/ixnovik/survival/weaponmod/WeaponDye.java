/*
 * The ten fixed paint colours, each tying a colour name to an item path built from ITEM_PREFIX and
 * to a packed tint; byItemPath maps an item path back to its colour.
 */
package com.ixnovik.survival.weaponmod;

/**
 * The weapon paint colours, each with its colour name, its item path and a packed 0xRRGGBB tint.
 */
public enum WeaponDye {
    WHITE("white", 0xE6E6E2),
    BROWN("brown", 0x846954),
    RED("red", 0xD45454),
    ORANGE("orange", 0xFFA64D),
    YELLOW("yellow", 0xDAC887),
    GREEN("green", 0x4A824A),
    BLUE("blue", 0x46597F),
    PURPLE("purple", 0x716181),
    BLACK("black", 0x464646),
    PINK("pink", 0xBC94BC);

    public static final String ITEM_PREFIX = "weapon_dye_";

    private final String path;
    private final int rgb;

    WeaponDye(String path, int rgb) {
        this.path = path;
        this.rgb = rgb;
    }

    /** "red", "orange" — the colour name. */
    public String path() {
        return path;
    }

    /** "weapon_dye_red" — the item path. */
    public String itemPath() {
        return ITEM_PREFIX + path;
    }

    /** The packed 0xRRGGBB colour. */
    public int rgb() {
        return rgb;
    }

    /** Resolves a paint item path back to its colour, or {@code null} for anything that is not a paint. */
    public static WeaponDye byItemPath(String itemPath) {
        // The prefix test rejects null and anything that is not a paint path before the linear
        // scan over all colours; a prefixed path with an unknown colour still returns null.
        if (itemPath == null || !itemPath.startsWith(ITEM_PREFIX)) return null;
        for (WeaponDye dye : values()) {
            if (dye.itemPath().equals(itemPath)) return dye;
        }
        return null;
    }
}
