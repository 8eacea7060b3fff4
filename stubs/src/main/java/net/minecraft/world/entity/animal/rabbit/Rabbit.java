// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A rabbit. */
public class Rabbit extends Animal {
    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }
}
