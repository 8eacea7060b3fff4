// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;

/** A furnace-like block entity: input, fuel and result slots. It burns no fuel: while its input has a recipe
 *  whose result fits, each server tick cooks, and after the recipe's cooking time the input becomes the result. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The game's form: the furnace looks its recipes up by the type it cooks. */
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                         RecipeType<? extends AbstractCookingRecipe> recipeType) {
        this(type, pos, state);
        this.recipeType = recipeType;
        this.quickCheck = RecipeManager.createCheck(recipeType);
    }

    @Override
    protected NonNullList<ItemStack> getItems() { return items; }

    @Override
    protected void setItems(NonNullList<ItemStack> items) { this.items = items; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        ItemStack input = furnace.items.get(0);
        var recipe = input.isEmpty() || furnace.quickCheck == null ? null
                : furnace.quickCheck.getRecipeFor(new SingleRecipeInput(input), level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.value().assemble(new SingleRecipeInput(input));
        if (recipe != null && canBurn(furnace.items, furnace.getMaxStackSize(), result)) {
            if (++furnace.cookingTimer >= recipe.value().cookingTime()) {
                furnace.cookingTimer = 0;
                burn(furnace.items, input, result);
                furnace.recipesUsed.merge(recipe, 1, Integer::sum);
                furnace.setChanged();
            }
        } else {
            furnace.cookingTimer = 0;
        }
    }

    /** Whether the result fits into the result slot. */
    private static boolean canBurn(NonNullList<ItemStack> items, int maxStackSize, ItemStack result) {
        if (items.get(0).isEmpty() || result.isEmpty()) return false;
        ItemStack output = items.get(2);
        if (output.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= Math.min(maxStackSize, output.getMaxStackSize());
    }

    /** One input item becomes the result. */
    private static void burn(NonNullList<ItemStack> items, ItemStack input, ItemStack result) {
        ItemStack output = items.get(2);
        if (output.isEmpty()) items.set(2, result.copy()); else output.grow(result.getCount());
        input.shrink(1);
    }

    /** The player took the result: each recipe cooked since the last take drops its experience times its uses
     *  (the fraction by chance) as an orb at the player, and the counts start again. */
    public void awardUsedRecipesAndPopExperience(ServerPlayer player) {
        for (var used : recipesUsed.entrySet()) {
            float experience = used.getKey().value().experience() * used.getValue();
            int whole = (int) experience + (player.getRandom().nextFloat() < experience % 1.0F ? 1 : 0);
            if (whole > 0) player.level().addFreshEntity(new ExperienceOrb(player.level(), player.getX(), player.getY(), player.getZ(), whole));
        }
        recipesUsed.clear();
    }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.furnace"); }

    // The recipe lookup cache and recipe type that b7_survival's furnace accessor reads.
    private RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> quickCheck;
    private RecipeType<? extends AbstractCookingRecipe> recipeType;
    private int cookingTimer;
    // How often each recipe cooked since the player last took the result.
    private final Map<RecipeHolder<? extends AbstractCookingRecipe>, Integer> recipesUsed = new HashMap<>();
}
