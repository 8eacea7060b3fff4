// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A campfire's block entity: the four cooking stacks with their progress and total times. */
public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public NonNullList<ItemStack> getItems() { return items; }

    /**
     * Puts one of the item into the first empty slot with the cooking time of the campfire recipe
     * it matches; false when no slot is empty or no recipe matches.
     */
    public boolean placeFood(ServerLevel level, @Nullable LivingEntity sourceEntity, ItemStack placeItem) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            Optional<RecipeHolder<CampfireCookingRecipe>> recipe = level.recipeAccess()
                    .getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(placeItem), level);
            if (recipe.isEmpty()) return false;
            cookingTime[slot] = recipe.get().value().cookingTime();
            cookingProgress[slot] = 0;
            items.set(slot, placeItem.split(1));
            setChanged();
            return true;
        }
        return false;
    }

    /** Each cooking stack counts a tick; one that has cooked its time lies as its campfire recipe's result on the campfire. */
    public static void cookTick(ServerLevel level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        for (int slot = 0; slot < campfire.items.size(); slot++) {
            ItemStack stack = campfire.items.get(slot);
            if (stack.isEmpty() || ++campfire.cookingProgress[slot] < campfire.cookingTime[slot]) continue;
            SingleRecipeInput input = new SingleRecipeInput(stack);
            ItemStack result = level.recipeAccess().getRecipeFor(RecipeType.CAMPFIRE_COOKING, input, level)
                    .map(recipe -> recipe.value().assemble(input)).orElse(stack);
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), result);
            campfire.items.set(slot, ItemStack.EMPTY);
            campfire.setChanged();
        }
    }
}
