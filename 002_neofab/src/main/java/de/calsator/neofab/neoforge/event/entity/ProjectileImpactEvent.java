/*
 * Event for a projectile hitting something, carrying the hit result of the trace.
 */
package de.calsator.neofab.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

/** Ein Geschoss trifft; abgebrochen bleibt der Treffer ohne Wirkung. */
public class ProjectileImpactEvent extends EntityEvent implements ICancellableEvent {
    private final HitResult ray;
    private final Projectile projectile;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
        // Stored again with its own type so getProjectile needs no cast from the Entity kept by
        // the base class.
        this.projectile = projectile;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }
}
