// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.waypoints;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** The waypoints the client tracks, by id. */
public class ClientWaypointManager {
    private final Set<UUID> waypoints = new HashSet<>();

    public boolean hasWaypoints() {
        return !waypoints.isEmpty();
    }
}
