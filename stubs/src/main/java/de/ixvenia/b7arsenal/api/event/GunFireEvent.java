// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Fire events of b7_arsenal. */
public abstract class GunFireEvent extends GunEvent {
    protected GunFireEvent(LivingEntity shooter, ItemStack gun, Object side) {
        super(shooter, gun, side);
    }

    /** Posted after a shot: the rounds left and the shot's sequence number. */
    public static class Post extends GunFireEvent {
        private final int ammoLeft;
        private final long shotSequence;

        public Post(LivingEntity shooter, ItemStack gun, Object side, int ammoLeft, long shotSequence) {
            super(shooter, gun, side);
            this.ammoLeft = ammoLeft;
            this.shotSequence = shotSequence;
        }

        public int ammoLeft() {
            return ammoLeft;
        }

        public long shotSequence() {
            return shotSequence;
        }
    }
}
