// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

/** Yes, no, or no opinion. */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }
}
