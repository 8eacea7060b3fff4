// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.chat;

public class Component {
    // Added by the client stand-in (screen titles); the chat stand-in's own version wins at merge.
    public static Component empty() {
        return new Component();
    }
}
