// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray hit on an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        this(entity, entity.position());
    }

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    @Override
    public Type getType() { return Type.ENTITY; }
}
