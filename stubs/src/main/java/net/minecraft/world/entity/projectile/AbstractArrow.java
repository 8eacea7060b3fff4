// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The older-version name of the arrow base class (now in projectile.arrow). */
public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.arrow.AbstractArrow {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }
}
