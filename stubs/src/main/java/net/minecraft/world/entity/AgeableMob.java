// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that grows up. */
public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }
}
