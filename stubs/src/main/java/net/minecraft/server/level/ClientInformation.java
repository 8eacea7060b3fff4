// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

/** A client's settings as sent to the server. */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
