/*
 * Crafts one requested recipe straight into the player's inventory through the character menu's
 * four-slot grid, entirely on the server. handle runs an ordered chain of checks: the pre-check,
 * the server thread, the open menu, an empty cursor and grid, recipe lookup and size, the station
 * gate, and the knowledge and limited-crafting locks. It then has the menu place ingredients,
 * confirms that the result slot holds the requested recipe, and takes the output. Each outcome
 * maps to a Result, and the finally block always calls returnInventoryRecipeInputs, whichever
 * branch returns.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.InventoryRecipeCraftPayload;
import com.ixnovik.survival.station.WorkbenchLockpickOwner;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.Nullable;

/** Server-authoritative direct crafting for the active player's native four-slot grid. */
public final class InventoryRecipeCraftService {
    /**
     * A recipe with a knowledge gate is craftable here only if that gate names this station key. A
     * recipe with no gate skips this check.
     */
    private static final String INVENTORY_CRAFTING_STATION = "knowledge.station.b7_survival.crafting";

    private InventoryRecipeCraftService() {
    }

    public static Result handle(ServerPlayer player, InventoryRecipeCraftPayload payload) {
        // A non-null result from B7Raster.vorab short-circuits every later check and is returned
        // as is.
        Result preCheck = B7Raster.vorab(player, payload);
        if (preCheck != null) {
            return preCheck;
        }
        // Menu and inventory changes below must run on the server thread, so a call from any other
        // thread is refused.
        if (!player.level().getServer().isSameThread()) {
            return Result.UNAVAILABLE;
        }
        // The payload's containerId must equal the open DTCCharacterMenu's id, so a request aimed
        // at a menu that has since closed or been replaced is rejected.
        if (!player.isAlive()
                || player.isSpectator()
                || !(player.containerMenu instanceof DTCCharacterMenu menu)
                || menu.containerId != payload.containerId()
                || !menu.stillValid(player)) {
            return Result.UNAVAILABLE;
        }
        // An empty cursor and an empty grid are required, so the placement below starts from
        // nothing and anything found in the grid afterwards came from that placement.
        if (!menu.getCarried().isEmpty()
                || menu.getInputGridSlots().stream().anyMatch(Slot::hasItem)) {
            return Result.BUSY;
        }

        RecipeHolder<?> holder = resolve(player, payload);
        if (holder == null
                || !(holder.value() instanceof CraftingRecipe recipe)
                || !fitsInventory(recipe)
                || WorkbenchLockpickOwner.blocksInstant(holder)) {
            return Result.UNAVAILABLE;
        }
        Optional<KnowledgeRecipeGate> gate = KnowledgeRecipeGateManager.gate(holder.id().identifier());
        if (gate.isPresent() && !INVENTORY_CRAFTING_STATION.equals(gate.orElseThrow().stationTranslationKey())) {
            return Result.UNAVAILABLE;
        }
        // && binds tighter than ||, so LOCKED means the knowledge guard denies the recipe, or
        // limited crafting is on and the recipe book lacks the recipe.
        if (!KnowledgeCraftingGuard.evaluate(player, holder).allowed()
                || player.level().getGameRules().get(GameRules.LIMITED_CRAFTING)
                && !player.getRecipeBook().contains(holder.id())) {
            return Result.LOCKED;
        }
        try {
            // A ghost-recipe result, or a grid still empty after placement, means the player's
            // inventory could not supply the ingredients.
            if (menu.handlePlacement(false, false, holder, player.level(), player.getInventory())
                    == RecipeBookMenu.PostPlaceAction.PLACE_GHOST_RECIPE
                    || menu.getInputGridSlots().stream().noneMatch(Slot::hasItem)) {
                return Result.MISSING_MATERIALS;
            }
            Slot resultSlot = menu.getResultSlot();
            ResultContainer result = (ResultContainer) resultSlot.container;
            // The grid might match a different recipe than the one requested, so the recipe
            // recorded in the result container must have the same id.
            if (result.getRecipeUsed() == null
                    || !result.getRecipeUsed().id().equals(holder.id())
                    || !resultSlot.mayPickup(player)) {
                return Result.UNAVAILABLE;
            }
            ItemStack output = resultSlot.getItem();
            if (output.isEmpty()) {
                return Result.UNAVAILABLE;
            }
            // The fit is checked before taking, so a full inventory yields INVENTORY_FULL instead
            // of a lost or dropped output.
            if (!menu.canStoreInventoryRecipeResult(output)) {
                return Result.INVENTORY_FULL;
            }
            return menu.takeInventoryRecipeResult(player) ? Result.CRAFTED : Result.UNAVAILABLE;
        } finally {
            menu.returnInventoryRecipeInputs(player);
        }
    }

    /**
     * Two lookup paths, each returning null on any miss. An explicit recipe id is accepted only if
     * a knowledge gate exists for it. A display id is accepted only if the player's recipe book
     * contains the parent recipe.
     */
    private static @Nullable RecipeHolder<?> resolve(ServerPlayer player, InventoryRecipeCraftPayload payload) {
        RecipeManager recipes = player.level().getServer().getRecipeManager();
        if (payload.recipeId().isPresent()) {
            Identifier id = payload.recipeId().orElseThrow();
            if (KnowledgeRecipeGateManager.gate(id).isEmpty()) {
                return null;
            }
            return recipes.byKey(ResourceKey.create(Registries.RECIPE, id)).orElse(null);
        }
        RecipeManager.ServerDisplayInfo display =
                recipes.getRecipeFromDisplay(new RecipeDisplayId(payload.displayId()));
        return display != null && player.getRecipeBook().contains(display.parent().id()) ? display.parent() : null;
    }

    /**
     * Direct inventory crafting only accepts plain crafting recipes that fit a
     * two-by-two grid: at most four slots, and shaped recipes no wider or taller
     * than two.
     */
    private static boolean fitsInventory(CraftingRecipe recipe) {
        // Only the plain CRAFTING type qualifies, and special recipes such as dynamic ones are
        // excluded.
        if (recipe.getType() != RecipeType.CRAFTING || recipe.isSpecial()) {
            return false;
        }
        PlacementInfo placement = recipe.placementInfo();
        // Examples: a shaped recipe three wide and one tall fails the width test, a shapeless
        // recipe with five ingredient slots fails the size test, and a recipe with no ingredients
        // is refused.
        return !placement.isImpossibleToPlace()
                && !placement.ingredients().isEmpty()
                && placement.slotsToIngredientIndex().size() <= 4
                && (!(recipe instanceof ShapedRecipe shaped) || shaped.getWidth() <= 2 && shaped.getHeight() <= 2);
    }

    /**
     * Each key is the prefix plus the given suffix; MISSING_MATERIALS, for example, becomes
     * screen.b7_survival.crafting.direct.missing_materials.
     */
    public enum Result {
        CRAFTED("crafted"),
        UNAVAILABLE("unavailable"),
        BUSY("busy"),
        LOCKED("locked"),
        MISSING_MATERIALS("missing_materials"),
        INVENTORY_FULL("inventory_full");

        private final String translationKey;

        Result(String key) {
            this.translationKey = "screen.b7_survival.crafting.direct." + key;
        }

        public String translationKey() {
            return translationKey;
        }
    }
}
