// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

/** The game mode of a demo world. */
public class DemoMode extends ServerPlayerGameMode {
    public DemoMode(ServerPlayer player) {
        super(player);
    }
}
