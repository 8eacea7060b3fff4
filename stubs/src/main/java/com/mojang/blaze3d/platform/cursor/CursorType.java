// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.blaze3d.platform.cursor;

public final class CursorType {
    public static final CursorType DEFAULT = new CursorType("default");
    private final String name;

    private CursorType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
