// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;

/**
 * A bow or crossbow: draws its ammo (one item split off, or an intangible copy for a shooter with
 * infinite materials) and shoots each projectile stack as an arrow spawned into the level, one
 * point of wear per shot. No enchantments, multishot or spread.
 */
public class ProjectileWeaponItem extends Item {
    /** The ammo a bow takes: the three arrow items. */
    public static final Predicate<ItemStack> ARROW_ONLY =
            stack -> stack.is(Items.ARROW) || stack.is(Items.SPECTRAL_ARROW) || stack.is(Items.TIPPED_ARROW);

    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        if (ammo.isEmpty()) return List.of();
        List<ItemStack> drawn = new ArrayList<>(1);
        ItemStack projectile = useAmmo(weapon, ammo, shooter, false);
        if (!projectile.isEmpty()) drawn.add(projectile);
        return drawn;
    }

    protected static ItemStack useAmmo(ItemStack weapon, ItemStack ammo, LivingEntity shooter, boolean intangible) {
        int used = !intangible && !shooter.hasInfiniteMaterials() && shooter.level() instanceof ServerLevel ? 1 : 0;
        if (used > ammo.getCount()) return ItemStack.EMPTY;
        if (used == 0) {
            ItemStack copy = ammo.copyWithCount(1);
            copy.set(DataComponents.INTANGIBLE_PROJECTILE, Boolean.TRUE);
            return copy;
        }
        return ammo.split(used);
    }

    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
                         List<ItemStack> projectiles, float velocity, float inaccuracy, boolean crit, LivingEntity target) {
        for (int i = 0; i < projectiles.size(); i++) {
            ItemStack ammo = projectiles.get(i);
            if (ammo.isEmpty()) continue;
            int index = i;
            Projectile.spawnProjectile(createProjectile(level, shooter, weapon, ammo, crit), level, ammo,
                    projectile -> shootProjectile(shooter, projectile, index, velocity, inaccuracy, 0.0F, target));
            weapon.hurtAndBreak(1, shooter, hand.asEquipmentSlot());
            if (weapon.isEmpty()) break;
        }
    }

    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean crit) {
        return new Arrow(level, shooter, ammo.copyWithCount(1), weapon);
    }

    /** Sends the projectile from the shooter's eyes along its look, at the velocity. */
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity,
                                   float inaccuracy, float angle, LivingEntity target) {
        projectile.setDeltaMovement(shooter.getLookAngle().scale(velocity));
    }
}
