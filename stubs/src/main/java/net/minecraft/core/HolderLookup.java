// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

public class HolderLookup {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    /** The lookups of all registries. */
    public interface Provider {
    }
}
