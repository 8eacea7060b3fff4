// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

/** The client's search trees of one session (creative tabs, recipes). */
public class SessionSearchTrees {
    /** Names one search tree. */
    public static class Key {
    }
}
