// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/** The server a client runs for its own world (the client keeps it); its players are on an integrated player list. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldPath, long seed, UUID singlePlayer) {
        super(worldPath, seed, singlePlayer);
        setPlayerList(new IntegratedPlayerList(this));
        Minecraft.getInstance().singleplayerServer = this;
    }
}
