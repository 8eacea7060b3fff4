// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Bullet hit events of b7_arsenal. */
public final class BulletEvents {
    private BulletEvents() {
    }

    /** The bullet as fired: shooter, gun at firing, shot sequence and muzzle position. */
    public record Bullet(LivingEntity shooter, ItemStack gunSnapshot, long shotSequence, Vec3 origin) {
    }

    /** Before a bullet damages an entity; cancelling spares it, and listeners may change its damage and knockback. */
    public static class HitEntityPre extends Event implements ICancellableEvent {
        private final Bullet bullet;
        private final Entity target;
        private final double distance;
        private final boolean headshot;
        public float baseDamage;
        public float knockback;

        public HitEntityPre(Bullet bullet, Entity target, double distance, boolean headshot, float baseDamage, float knockback) {
            this.bullet = bullet;
            this.target = target;
            this.distance = distance;
            this.headshot = headshot;
            this.baseDamage = baseDamage;
            this.knockback = knockback;
        }

        public Bullet bullet() {
            return bullet;
        }

        public Entity target() {
            return target;
        }

        public double distance() {
            return distance;
        }

        public boolean headshot() {
            return headshot;
        }
    }

    /** After a bullet hit: the damage dealt and whether it killed. */
    public static class HitEntityPost extends Event {
        private final Bullet bullet;
        private final Entity target;
        private final Vec3 hitPos;
        private final float dealtNormal;
        private final float dealtPiercing;
        private final boolean killed;

        public HitEntityPost(Bullet bullet, Entity target, Vec3 hitPos, float dealtNormal, float dealtPiercing, boolean killed) {
            this.bullet = bullet;
            this.target = target;
            this.hitPos = hitPos;
            this.dealtNormal = dealtNormal;
            this.dealtPiercing = dealtPiercing;
            this.killed = killed;
        }

        public Bullet bullet() {
            return bullet;
        }

        public Entity target() {
            return target;
        }

        public Vec3 hitPos() {
            return hitPos;
        }

        public float dealtNormal() {
            return dealtNormal;
        }

        public float dealtPiercing() {
            return dealtPiercing;
        }

        public boolean killed() {
            return killed;
        }
    }
}
