// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A player-shaped living entity: the parent of Player. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
