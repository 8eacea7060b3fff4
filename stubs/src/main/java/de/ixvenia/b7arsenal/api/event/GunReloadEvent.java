// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Reload events of b7_arsenal. */
public abstract class GunReloadEvent extends GunEvent {
    protected GunReloadEvent(LivingEntity shooter, ItemStack gun, Object side) {
        super(shooter, gun, side);
    }

    /** Posted when a reload starts; listeners may change its speed. */
    public static class Start extends GunReloadEvent {
        private final boolean empty;
        private float speedMultiplier;

        public Start(LivingEntity shooter, ItemStack gun, Object side, boolean empty, float speedMultiplier) {
            super(shooter, gun, side);
            this.empty = empty;
            this.speedMultiplier = speedMultiplier;
        }

        /** Whether the magazine was empty. */
        public boolean empty() {
            return empty;
        }

        public float speedMultiplier() {
            return speedMultiplier;
        }

        public void setSpeedMultiplier(float speedMultiplier) {
            this.speedMultiplier = speedMultiplier;
        }
    }
}
