// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

/** An entity with an owner. */
public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();
}
