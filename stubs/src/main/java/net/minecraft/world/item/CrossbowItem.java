// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

/**
 * A crossbow: used charged, it shoots; used uncharged by a player with ammo, it charges, and let go
 * after the charge time it loads one projectile from the ammo. Its shot takes the charged
 * projectiles off it and shoots them.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            this.performShooting(level, player, hand, stack, 3.15F, 1.0F, null);
            return InteractionResult.CONSUME;
        }
        if (player.getProjectile(stack).isEmpty()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        int charge = this.getUseDuration(stack, entity) - timeLeft;
        if (!(entity instanceof Player player) || charge < getChargeDuration(stack, entity) || isCharged(stack)) {
            return false;
        }
        List<ItemStack> loaded = draw(stack, player.getProjectile(stack), player);
        if (loaded.isEmpty()) return false;
        stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(loaded));
        return true;
    }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.isEmpty();
    }

    /** The charge time and a few ticks more. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }

    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        return 25;
    }

    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
                                float power, float uncertainty, LivingEntity target) {
        if (level instanceof ServerLevel serverLevel) {
            ChargedProjectiles charged = weapon.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            if (charged != null && !charged.isEmpty()) {
                this.shoot(serverLevel, shooter, hand, weapon, charged.itemCopies(), power, uncertainty, shooter instanceof Player, target);
            }
        }
    }
}
