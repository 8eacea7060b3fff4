/*
 * Wraps the two furnace tick calls that decide whether smelting may go ahead and that perform it,
 * so inputs carrying weapon mods are melted under a WeaponModService MeltPlan. Mod-free inputs use
 * the vanilla check and burn, but only while slot 0 still holds the same stack, item, count and
 * mods component seen before the vanilla call. Modded inputs need a valid plan and a passing
 * meltFits. At burn time the plan is also claimed before vanilla burn runs, and meltOutput then
 * applies the plan's result. Because canBurn and burn are wrapped separately, the checks are made
 * again at burn time.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.weaponmod.WeaponModItems;
import com.ixnovik.survival.weaponmod.WeaponModService;
import com.ixnovik.survival.weaponmod.WeaponModsData;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractFurnaceBlockEntity.class)
abstract class AbstractFurnaceBlockEntityMeltMixin {

    @WrapOperation(
            method = "serverTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/AbstractFurnaceBlockEntity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/AbstractFurnaceBlockEntity;canBurn(Lnet/minecraft/core/NonNullList;ILnet/minecraft/world/item/ItemStack;)Z"),
            require = 1,
            allow = 1)
    private static boolean dtc$meltFits(NonNullList<ItemStack> items, int maxStackSize, ItemStack unused,
                                        Operation<Boolean> original) {
        ItemStack input = items.get(0);
        WeaponModsData mods = input.get(WeaponModItems.WEAPON_MODS.get());
        // An empty input, a missing component or an empty mods component all count as mod-free.
        boolean modFree = input.isEmpty() || mods == null || mods.isEmpty();
        WeaponModService.MeltPlan plan = null;
        Item modFreeItem = null;
        int modFreeCount = 0;
        if (modFree) {
            modFreeItem = input.getItem();
            modFreeCount = input.getCount();
        } else {
            plan = WeaponModService.planMelt(items.get(0));
            // An invalid plan stops smelting before the vanilla check is even called.
            if (!plan.valid()) {
                return false;
            }
        }
        if (!original.call(items, maxStackSize, unused)) {
            return false;
        }
        if (modFree) {
            // Identity and count checks reject the tick if the vanilla call replaced or changed
            // the input. For example, if the count went from 4 to 3, the furnace reports that it
            // cannot burn.
            return items.get(0) == input && input.getItem() == modFreeItem && input.getCount() == modFreeCount
                    && input.get(WeaponModItems.WEAPON_MODS.get()) == mods;
        }
        // On the modded path both the vanilla check and meltFits must pass.
        return WeaponModService.meltFits(items, maxStackSize, unused, plan);
    }

    @WrapOperation(
            method = "serverTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/AbstractFurnaceBlockEntity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/AbstractFurnaceBlockEntity;burn(Lnet/minecraft/core/NonNullList;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)V"),
            require = 1,
            allow = 1)
    private static void dtc$meltScrap(NonNullList<ItemStack> items, ItemStack input, ItemStack ignored,
                                      Operation<Void> original,
                                      @Local(argsOnly = true) AbstractFurnaceBlockEntity blockEntity) {
        WeaponModsData mods = input.get(WeaponModItems.WEAPON_MODS.get());
        boolean modFree = input.isEmpty() || mods == null || mods.isEmpty();
        WeaponModService.MeltPlan plan = null;
        if (modFree) {
            Item item = input.getItem();
            int count = input.getCount();
            blockEntity.getMaxStackSize();
            // Burn is skipped unless the stack passed in is the exact object in input slot 0.
            if (items.get(0) != input || input.getItem() != item || input.getCount() != count
                    || input.get(WeaponModItems.WEAPON_MODS.get()) != mods) {
                return;
            }
            original.call(items, input, ignored);
            return;
        }
        plan = WeaponModService.planMelt(input);
        if (!plan.valid()) {
            return;
        }
        // Fit is checked again at burn time against the block entity's current max stack size.
        if (!WeaponModService.meltFits(items, blockEntity.getMaxStackSize(), ignored, plan)) {
            return;
        }
        // If the plan cannot be claimed, the vanilla burn does not run and nothing is consumed.
        if (!plan.claim(items)) {
            return;
        }
        original.call(items, input, ignored);
        // Runs only after the vanilla burn has finished, so the plan's output is added to the
        // slots as they are after burning.
        WeaponModService.meltOutput(items, plan);
    }
}
