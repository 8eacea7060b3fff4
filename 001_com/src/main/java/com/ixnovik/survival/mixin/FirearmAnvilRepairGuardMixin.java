/*
 * Runs after AnvilMenu.createResult has filled the output slot. When
 * FirearmDurabilityStacks.blocksAnvilResult rejects the left input, right input and computed
 * output together, it empties the output and zeroes both costs, leaving nothing to take.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.weapon.FirearmDurabilityStacks;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After vanilla computes the anvil result, clears it and its costs when
 * {@link FirearmDurabilityStacks} blocks the result for the given inputs.
 */
@Mixin(AnvilMenu.class)
abstract class FirearmAnvilRepairGuardMixin {
    @Inject(method = "createResult", at = @At("RETURN"), require = 1, allow = 1)
    private void dtc$preserveFirearmWear(CallbackInfo ci) {
        AnvilMenu menu = (AnvilMenu) (Object) this;
        if (FirearmDurabilityStacks.blocksAnvilResult(
                menu.getSlot(0).getItem(), menu.getSlot(1).getItem(),
                menu.getSlot(2).getItem())) {
            menu.getSlot(2).set(ItemStack.EMPTY);
            menu.setCost(0);
            // The material count is reset along with the level cost, so no stale count of
            // right-hand items is carried by the emptied result.
            menu.repairItemCountCost = 0;
        }
    }
}
