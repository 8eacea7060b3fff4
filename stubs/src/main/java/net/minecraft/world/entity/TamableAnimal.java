// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** An animal that can be tamed. */
public abstract class TamableAnimal extends Animal implements OwnableEntity {

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return false; }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() { return null; }
}
