// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

/** A crossbow: its shot takes the charged projectiles off it and shoots them. */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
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
