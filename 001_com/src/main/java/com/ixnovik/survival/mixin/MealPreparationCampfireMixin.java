/*
 * Puts MealPreparationRuntime around a food placed on a campfire: placeFood runs as the runtime's
 * native insert, with the campfire's progress and time arrays, and the cooking time of the recipe
 * the campfire chose goes through observedRecipe before it is stored.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.MealPreparationRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The two handlers run nested: dtc$mealPreparationRecipe wraps a call inside placeFood's body, so
 * it fires only while the supplier handed to MealPreparationRuntime.place is running the original
 * placeFood.
 */
@Mixin(CampfireBlockEntity.class)
abstract class MealPreparationCampfireMixin {
    @Shadow @Final private int[] cookingProgress;
    @Shadow @Final private int[] cookingTime;

    /**
     * With require = 1 and allow = 1, loading fails unless exactly one placeFood with this
     * descriptor is wrapped.
     */
    @WrapMethod(method = "placeFood(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/item/ItemStack;)Z", require = 1, allow = 1)
    private boolean dtc$mealPreparationPlace(ServerLevel level, LivingEntity placer, ItemStack stack,
            Operation<Boolean> original) {
        // The runtime decides when or whether the supplier runs, and its boolean becomes
        // placeFood's result; the lambda reuses level, placer and stack, so the original always
        // sees the same arguments.
        return MealPreparationRuntime.place((CampfireBlockEntity) (Object) this, cookingProgress, cookingTime,
                level, placer, stack, () -> original.call(level, placer, stack));
    }

    /**
     * The single cookingTime() call site inside placeFood; allow = 1 makes a second such call in
     * that method a load error rather than a silent second wrap.
     */
    @WrapOperation(method = "placeFood(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/item/ItemStack;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/crafting/CampfireCookingRecipe;cookingTime()I"),
            require = 1, allow = 1)
    private int dtc$mealPreparationRecipe(CampfireCookingRecipe recipe, Operation<Integer> original) {
        // original.call(recipe) reads the recipe's own time first, and the int observedRecipe
        // returns takes the place of that value inside placeFood.
        return MealPreparationRuntime.observedRecipe((CampfireBlockEntity) (Object) this, recipe, original.call(recipe));
    }
}
