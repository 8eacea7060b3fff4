// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.chat;

/** What a component shows by itself, before its siblings. */
public interface ComponentContents {
    /** The text of these contents. */
    String text();
}
