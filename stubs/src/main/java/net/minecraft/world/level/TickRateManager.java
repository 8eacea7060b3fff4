// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

/** Whether a level's ticks run normally (not frozen or stepping). */
public class TickRateManager {
    static final TickRateManager NORMAL = new TickRateManager();

    public boolean runsNormally() { return true; }
}
