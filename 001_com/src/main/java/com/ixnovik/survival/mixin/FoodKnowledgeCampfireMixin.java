/*
 * Puts FoodKnowledgeCampfireRuntime around a food placed on a campfire: placeFood runs inside the
 * runtime's frame, its campfire recipe lookup goes through select, which drops a recipe the
 * placing player's knowledge does not admit, and mayCommit decides, once a recipe was found and
 * before the slot is filled, whether the placement is kept; a refused one places nothing.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeCampfireRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stateless apart from the two shadowed arrays; each placement on this campfire passes through the
 * three injectors below, all on the same placeFood overload.
 */
@Mixin(CampfireBlockEntity.class)
abstract class FoodKnowledgeCampfireMixin {
    @Shadow @Final private int[] cookingProgress;
    @Shadow @Final private int[] cookingTime;

    /**
     * The full descriptor pins the (ServerLevel, LivingEntity, ItemStack) overload, and require =
     * 1 with allow = 1 makes loading fail unless exactly one target matches.
     */
    @WrapMethod(method = "placeFood(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/item/ItemStack;)Z", require = 1, allow = 1)
    private boolean dtc$knowledgeCampfirePlace(ServerLevel level, LivingEntity entity, ItemStack input,
            Operation<Boolean> original) {
        // The lambda runs vanilla placeFood with the unchanged arguments, so the runtime decides
        // whether it runs at all; whatever boolean place returns becomes placeFood's result.
        return FoodKnowledgeCampfireRuntime.place((CampfireBlockEntity) (Object) this, cookingProgress, cookingTime,
                level, entity, input, () -> original.call(level, entity, input));
    }

    /**
     * Has no ordinal, so it wraps each getRecipeFor call inside placeFood; require and allow of 1
     * demand exactly one such call.
     */
    @WrapOperation(method = "placeFood(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/item/ItemStack;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/crafting/RecipeManager;getRecipeFor("
                    + "Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/item/crafting/RecipeInput;"
                    + "Lnet/minecraft/world/level/Level;)Ljava/util/Optional;"),
            require = 1, allow = 1)
    private Optional<RecipeHolder<CampfireCookingRecipe>> dtc$knowledgeCampfireSelect(RecipeManager manager,
            RecipeType<?> type, RecipeInput input, Level level, Operation<Optional<RecipeHolder<CampfireCookingRecipe>>> original) {
        // The Optional that select returns replaces the lookup's result in placeFood; the lambda
        // performs the vanilla lookup with the same manager, type, input and level.
        return FoodKnowledgeCampfireRuntime.select((CampfireBlockEntity) (Object) this, manager, type, input, level,
                () -> original.call(manager, type, input, level));
    }

    /**
     * The call to the found recipe's cookingTime() is the hook point; cancellable = true is what
     * lets the callback end placeFood early.
     */
    @Inject(method = "placeFood(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;"
            + "Lnet/minecraft/world/item/ItemStack;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/crafting/CampfireCookingRecipe;cookingTime()I"),
            cancellable = true, require = 1, allow = 1)
    private void dtc$knowledgeCampfireCommit(ServerLevel level, LivingEntity entity, ItemStack input,
            CallbackInfoReturnable<Boolean> callback) {
        // mayCommit gets the arguments placeFood received, not the recipe, so any recipe-based
        // decision must come from state the runtime kept.
        if (!FoodKnowledgeCampfireRuntime.mayCommit((CampfireBlockEntity) (Object) this, level, entity, input)) {
            // Setting a return value on a cancellable callback returns false from placeFood at
            // once, so the code after the cookingTime() call never runs.
            callback.setReturnValue(false);
        }
    }
}
