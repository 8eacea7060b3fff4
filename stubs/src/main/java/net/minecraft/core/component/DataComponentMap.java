// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.component;

public interface DataComponentMap {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    /** Collects components. */
    class Builder {
    }
}
