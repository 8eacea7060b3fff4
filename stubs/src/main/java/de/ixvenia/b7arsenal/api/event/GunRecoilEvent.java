// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted on the client before recoil kicks the camera; listeners scale it. */
public class GunRecoilEvent extends Event {
    private final LivingEntity shooter;
    private final ItemStack gun;
    public float pitchScale = 1.0F;
    public float yawScale = 1.0F;

    public GunRecoilEvent(LivingEntity shooter, ItemStack gun) {
        this.shooter = shooter;
        this.gun = gun;
    }

    public LivingEntity shooter() {
        return shooter;
    }

    public ItemStack gun() {
        return gun;
    }
}
