// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Enchantment effects; the stand-in has no enchantments that act, so values pass through. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return false;
    }

    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity victim, DamageSource source, float damage) {
        return damage;
    }

    public static void onHitBlock(ServerLevel level, ItemStack stack, LivingEntity owner, Entity entity, EquipmentSlot slot,
                                  Vec3 hitPosition, BlockState state, Consumer<Item> onBreak) {
    }
}
