/*
 * An experience orb's mending picks no firearm whose wear the durability rules manage
 * (FirearmRepairRules.blocksXpRepair): such guns are repaired only with a kit.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.weapon.FirearmDurabilityStacks;
import com.ixnovik.survival.weapon.FirearmRepairRules;

import java.util.function.Predicate;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Replaces the predicate that repairPlayerItems passes to getRandomItemWith with one that also
 * rejects any stack whose gun id FirearmRepairRules blocks, so mending never picks such a stack.
 * require and allow both set to 1 make loading fail unless exactly one such call is found.
 */
@Mixin(ExperienceOrb.class)
abstract class FirearmXpRepairGuardMixin {
    @ModifyArg(method = "repairPlayerItems",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/enchantment/EnchantmentHelper;getRandomItemWith(Lnet/minecraft/core/component/DataComponentType;Lnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Predicate;)Ljava/util/Optional;"),
            index = 2, require = 1, allow = 1)
    private Predicate<ItemStack> dtc$noFirearmXpRepair(Predicate<ItemStack> repairable) {
        // The original test runs first, so the gun id is looked up only for stacks the native
        // predicate already accepts.
        return stack -> repairable.test(stack)
                && !FirearmRepairRules.blocksXpRepair(FirearmDurabilityStacks.gunId(stack));
    }
}
