// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.blaze3d.platform;

/** Light setups for drawing; the stand-in keeps which one was chosen. */
public class Lighting {
    private Entry current = Entry.LEVEL;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI,
        PLAYER_SKIN
    }
}
