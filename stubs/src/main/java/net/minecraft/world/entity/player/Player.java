// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.player;

public class Player extends net.minecraft.world.entity.Entity { // supertype: server stand-in (issue 10), keep the owner's
    // --- added by the server stand-in (issue 10) so ServerPlayer can extend it; keep the owner's ---
    public Player() {
    }

    public Player(net.minecraft.world.level.Level level) {
    }

    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
    }

    public boolean isSpectator() { return false; }

    public boolean isCreative() { return false; }
}
