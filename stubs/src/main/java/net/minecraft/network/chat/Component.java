// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.chat;

public class Component {
    // Added by the client stand-in (screen titles); the chat stand-in's own version wins at merge.
    public static Component empty() {
        return new Component();
    }

    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    public static Component translatable(String key) {
        return new Component();
    }
}
