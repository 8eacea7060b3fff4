// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.dedicated;

import net.minecraft.server.players.PlayerList;

/** The player list of a dedicated server. */
public class DedicatedPlayerList extends PlayerList {
    public DedicatedPlayerList(DedicatedServer server) {
        super(server);
    }
}
