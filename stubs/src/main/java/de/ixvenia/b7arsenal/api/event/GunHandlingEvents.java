// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Drawing, aiming and gun-melee events of b7_arsenal. */
public final class GunHandlingEvents {
    private GunHandlingEvents() {
    }

    /** Drawing the gun; listeners may shorten the draw and holster times (milliseconds). */
    public static class Draw extends GunEvent {
        private final ItemStack previous;
        public float drawTimeMs;
        public float holsterTimeMs;

        public Draw(LivingEntity shooter, ItemStack gun, Object side, ItemStack previous, float drawTimeMs, float holsterTimeMs) {
            super(shooter, gun, side);
            this.previous = previous;
            this.drawTimeMs = drawTimeMs;
            this.holsterTimeMs = holsterTimeMs;
        }

        public ItemStack previous() {
            return previous;
        }
    }

    /** Aiming down the sights; listeners may shorten the time it takes. */
    public static class Aim extends GunEvent {
        public float adsTime;

        public Aim(LivingEntity shooter, ItemStack gun, Object side, float adsTime) {
            super(shooter, gun, side);
            this.adsTime = adsTime;
        }
    }

    /** Before a gun bash; cancelling stops it, and listeners may change its knockback. */
    public static class MeleePre extends GunEvent implements ICancellableEvent {
        public float knockback;

        public MeleePre(LivingEntity shooter, ItemStack gun, Object side, float knockback) {
            super(shooter, gun, side);
            this.knockback = knockback;
        }
    }

    public static class MeleePost extends GunEvent {
        private final int hits;

        public MeleePost(LivingEntity shooter, ItemStack gun, Object side, int hits) {
            super(shooter, gun, side);
            this.hits = hits;
        }

        public int hits() {
            return hits;
        }
    }
}
