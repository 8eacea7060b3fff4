// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An experience orb: a player who touches it, once the pickup delay is over, takes its XP. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() { return value; }

    /** On the server: the player takes the XP and the orb is gone (the stand-in's orbs do not merge). */
    public void playerTouch(Player player) {
        if (level().isClientSide() || player.takeXpDelay != 0) return;
        player.takeXpDelay = 2;
        player.giveExperiencePoints(value);
        discard();
    }

    /** One tick of the orb; the stand-in moves and merges nothing. */
    @Override
    public void tick() {
    }
}
