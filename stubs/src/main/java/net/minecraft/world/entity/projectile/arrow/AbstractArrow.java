// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An arrow: keeps the weapon it was shot from and its base damage. */
public abstract class AbstractArrow extends Projectile {
    private ItemStack weaponItem;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public ItemStack getWeaponItem() { return weaponItem; }

    public void setWeaponItem(ItemStack weaponItem) { this.weaponItem = weaponItem; }

    public double getBaseDamage() { return baseDamage; }

    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }
}
