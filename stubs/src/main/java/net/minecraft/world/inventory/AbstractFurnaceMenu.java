// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/** A furnace-like menu: input, fuel and result slot over a container. */
public abstract class AbstractFurnaceMenu extends RecipeBookMenu {
    private final Container container;
    private final ContainerData data;
    private final RecipeBookType recipeBookType;

    protected AbstractFurnaceMenu(MenuType<?> menuType, RecipeBookType recipeBookType, int containerId,
                                  Container container, ContainerData data) {
        this(menuType, recipeBookType, containerId, null, container, data);
    }

    /** The furnace's three slots; the result slot is the player's furnace result slot. */
    private AbstractFurnaceMenu(MenuType<?> menuType, RecipeBookType recipeBookType, int containerId, Player player,
                                Container container, ContainerData data) {
        super(menuType, containerId);
        this.recipeBookType = recipeBookType;
        this.container = container;
        this.data = data;
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new FurnaceResultSlot(player, container, 2, 116, 35));
        addDataSlots(data);
    }

    /** The game's form: the player's inventory follows the furnace's three slots (menu indices 3 to 38). */
    protected AbstractFurnaceMenu(MenuType<?> menuType, RecipeType<? extends AbstractCookingRecipe> recipeType,
                                  RecipeBookType recipeBookType, int containerId, Inventory inventory,
                                  Container container, ContainerData data) {
        this(menuType, recipeBookType, containerId, inventory.player, container, data);
        this.recipeType = recipeType;
        this.level = inventory.player.level();
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public RecipeBookType getRecipeBookType() {
        return recipeBookType;
    }

    /** A recipe-book placement: the input slot is the grid (1 by 1), input and result are cleared first. */
    @Override
    public PostPlaceAction handlePlacement(boolean useMaxItems, boolean isCreative, RecipeHolder<?> recipe,
                                           ServerLevel level, Inventory inventory) {
        return ServerPlaceRecipe.placeRecipe(1, 1, List.of(slots.get(0)), List.of(slots.get(0), slots.get(2)),
                inventory, recipe, useMaxItems, isCreative);
    }

    /** Shift-click: the result (counted as taken there) and furnace slots go to the inventory, smeltable food to the input, the rest between inventory and hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack clicked = stack.copy();
        if (index < 3) {
            if (!moveItemStackTo(stack, 3, 39, index == 2)) return ItemStack.EMPTY;
            if (index == 2) slot.onQuickCraft(stack, clicked);
        } else if (canSmelt(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, index < 30 ? 30 : 3, index < 30 ? 39 : 30, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, clicked.copyWithCount(clicked.getCount() - stack.getCount()));
        return clicked;
    }

    protected boolean canSmelt(ItemStack stack) {
        return recipeType != null && level.recipeAccess()
                .getRecipeFor((RecipeType<AbstractCookingRecipe>) recipeType, new SingleRecipeInput(stack), level).isPresent();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    // The player's level, shadowed by b7_survival's furnace menu mixin and accessor.
    protected Level level;
    private RecipeType<? extends AbstractCookingRecipe> recipeType;
}
