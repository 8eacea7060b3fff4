// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

import java.nio.file.Path;
import java.util.UUID;

/** A server without a local client. */
public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path worldPath, long seed) {
        super(worldPath, seed, (UUID) null);
        setPlayerList(new DedicatedPlayerList(this));
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
