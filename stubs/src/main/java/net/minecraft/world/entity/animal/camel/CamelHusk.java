// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A camel husk. */
public class CamelHusk extends AbstractHorse {
    public CamelHusk(EntityType<? extends CamelHusk> type, Level level) {
        super(type, level);
    }
}
