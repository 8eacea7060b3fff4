// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Posted when a shot's spread is computed; listeners may change it. */
public class GunSpreadEvent extends GunEvent {
    private float spreadDeg;

    public GunSpreadEvent(LivingEntity shooter, ItemStack gun, Object side, float spreadDeg) {
        super(shooter, gun, side);
        this.spreadDeg = spreadDeg;
    }

    public float spreadDeg() {
        return spreadDeg;
    }

    public void setSpreadDeg(float spreadDeg) {
        this.spreadDeg = spreadDeg;
    }
}
