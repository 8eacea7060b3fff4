// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/**
 * What every gun event carries: the shooter, the gun stack and the logical side it fires on. The
 * side is the loader's own side type, kept as given and handed back as the caller's type.
 */
public abstract class GunEvent extends Event {
    private final LivingEntity shooter;
    private final ItemStack gun;
    private final Object side;

    protected GunEvent(LivingEntity shooter, ItemStack gun, Object side) {
        this.shooter = shooter;
        this.gun = gun;
        this.side = side;
    }

    public LivingEntity shooter() {
        return shooter;
    }

    public ItemStack gun() {
        return gun;
    }

    @SuppressWarnings("unchecked")
    public <S> S side() {
        return (S) side;
    }
}
