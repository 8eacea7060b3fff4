// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.server;

import net.minecraft.server.players.PlayerList;

/** The player list of a client's own server. */
public class IntegratedPlayerList extends PlayerList {
    public IntegratedPlayerList(IntegratedServer server) {
        super(server);
    }
}
