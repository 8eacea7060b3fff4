// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A copper golem. */
public class CopperGolem extends PathfinderMob {
    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) {
        super(type, level);
    }
}
