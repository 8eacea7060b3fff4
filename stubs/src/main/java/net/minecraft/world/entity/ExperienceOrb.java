// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An experience orb. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public int getValue() { return value; }

    public void playerTouch(Player player) {
    }

    /** One tick of the orb; the stand-in moves and merges nothing. */
    public void tick() {
    }
}
