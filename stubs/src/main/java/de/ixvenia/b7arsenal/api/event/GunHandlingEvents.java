// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Drawing, aiming and gun-melee events of b7_arsenal. */
public final class GunHandlingEvents {
    private GunHandlingEvents() {
    }

    public static class Draw extends GunEvent {
        private final ItemStack previous;
        /** The draw and holster times, which listeners may change. */
        public float drawTimeMs;
        public float holsterTimeMs;

        public Draw(LivingEntity shooter, ItemStack gun, Object side, ItemStack previous) {
            super(shooter, gun, side);
            this.previous = previous;
        }

        public ItemStack previous() {
            return previous;
        }
    }

    public static class Aim extends GunEvent {
        /** The aim-down-sights time, which listeners may change. */
        public float adsTime;

        public Aim(LivingEntity shooter, ItemStack gun, Object side) {
            super(shooter, gun, side);
        }
    }

    /** Before a gun bash; cancelling stops it. */
    public static class MeleePre extends GunEvent implements ICancellableEvent {
        /** The bash's knockback, which listeners may change. */
        public float knockback;

        public MeleePre(LivingEntity shooter, ItemStack gun, Object side) {
            super(shooter, gun, side);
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
