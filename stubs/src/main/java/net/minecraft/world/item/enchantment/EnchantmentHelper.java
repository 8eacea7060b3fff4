// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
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

/**
 * Enchantment effects; the stand-in's enchantments carry no effect values, so values pass through,
 * but for mending's pick of an item and its repair from XP.
 */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return false;
    }

    /** A random item the entity wears or holds that the filter admits and an enchantment with the effect is on. */
    public static Optional<EnchantedItemInUse> getRandomItemWith(DataComponentType<?> effect, LivingEntity entity, Predicate<ItemStack> filter) {
        List<EnchantedItemInUse> found = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!filter.test(stack)) continue;
            for (Holder<Enchantment> enchantment : stack.getEnchantments().keySet()) {
                if (enchantment.value().effects().contains(effect)) {
                    found.add(new EnchantedItemInUse(stack, slot, entity));
                    break;
                }
            }
        }
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(entity.getRandom().nextInt(found.size())));
    }

    /** The durability the XP repairs on the stack: mending's two points per XP point. */
    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int xp) {
        return xp * 2;
    }

    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity victim, DamageSource source, float damage) {
        return damage;
    }

    public static void onHitBlock(ServerLevel level, ItemStack stack, LivingEntity owner, Entity entity, EquipmentSlot slot,
                                  Vec3 hitPosition, BlockState state, Consumer<Item> onBreak) {
    }
}
