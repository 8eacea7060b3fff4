// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A zombie nautilus. */
public class ZombieNautilus extends TamableAnimal {
    public ZombieNautilus(EntityType<? extends ZombieNautilus> type, Level level) {
        super(type, level);
    }
}
