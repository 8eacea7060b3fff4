// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.monster;


import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A creeper. */
public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
