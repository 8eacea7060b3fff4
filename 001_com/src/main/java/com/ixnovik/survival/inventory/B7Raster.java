/*
 * Crafts a workbench recipe of up to 3x3 that does not fit the character menu's 2x2 grid, directly
 * from that menu on the server. vorab wraps vorabIntern, which filters the request by thread,
 * player state, open menu, empty grid and empty cursor. It resolves the recipe through rezept,
 * checks grid size with grossesRaster and kleinesRaster, and applies the station, knowledge and
 * limited-crafting checks. It then fills a temporary CraftingMenu from the player's inventory,
 * takes the result through a guarded result slot, and stores it via ablegen or the inventory.
 * Leftovers in the grid always go back to the inventory.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeGuardedResultSlot;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.InventoryRecipeCraftPayload;
import com.ixnovik.survival.station.WorkbenchLockpickOwner;
import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.gamerules.GameRules;

/// Stellt 3x3-Werkbankrezepte, die nicht ins kleine 2x2-Raster passen, direkt
/// aus dem Charaktermenü her. Ein unsichtbares CraftingMenu übernimmt dabei das
/// Platzieren der Zutaten und das Entnehmen des Ergebnisses.
public final class B7Raster {
    /// Stations-Schlüssel der Werkbank; Rezepte anderer Stationen werden hier abgelehnt.
    private static final String STATION = "knowledge.station.b7_survival.crafting";
    /// Container-ID des temporären Werkbankmenüs.
    private static final int FREMD_ID = 23408;

    /**
     * Cached reflective handle for moveInventoryRecipeResult, filled on the first ablegen call.
     */
    private static @org.jspecify.annotations.Nullable Method verschieben;
    /**
     * Set after the first logged failure, so later failures in vorab stay silent.
     */
    private static boolean gemeldet;

    private B7Raster() {
    }

    /// Null = kein Rezept für dieses Raster. Laufzeit- und Linkfehler werden
    /// geschluckt und nur beim ersten Mal geloggt.
    public static InventoryRecipeCraftService.@org.jspecify.annotations.Nullable Result vorab(
            ServerPlayer player, InventoryRecipeCraftPayload payload) {
        try {
            return vorabIntern(player, payload);
        } catch (RuntimeException | LinkageError fehler) {
            if (!gemeldet) {
                gemeldet = true;
                LogUtils.getLogger().warn(
                        "B7_RASTER Herstellen im Inventar fehlgeschlagen", fehler);
            }
            return null;
        }
    }

    private static InventoryRecipeCraftService.@org.jspecify.annotations.Nullable Result vorabIntern(
            ServerPlayer player, InventoryRecipeCraftPayload payload) {
        // Calls off the server thread, and dead or spectating players, get null, which leaves the
        // request to the caller.
        if (!player.level().getServer().isSameThread() || !player.isAlive() || player.isSpectator()) {
            return null;
        }
        if (!(player.containerMenu instanceof DTCCharacterMenu menu)
                || menu.containerId != payload.containerId() || !menu.stillValid(player)) {
            return null;
        }
        // A stack held on the cursor, or any item in the 2x2 input grid, also yields null, so this
        // path only runs while the character grid is empty.
        if (!menu.getCarried().isEmpty() || menu.getInputGridSlots().stream().anyMatch(Slot::hasItem)) {
            return null;
        }
        // Only a CraftingRecipe continues; a missing holder or any other kind of recipe yields
        // null.
        RecipeHolder<?> holder = rezept(player, payload);
        if (!(holder != null && holder.value() instanceof CraftingRecipe rezept)) {
            return null;
        }
        if (!grossesRaster(rezept)) {
            return null; // kein Werkbankrezept bis 3x3
        }
        // Example: a shaped 3x1 recipe uses three ingredient slots, which is at most four, but its
        // width of 3 exceeds 2, so it is not small and is handled here. A shapeless recipe with
        // four ingredients counts as small and yields null.
        if (kleinesRaster(rezept)) {
            return null; // passt aufs kleine Raster
        }
        if (WorkbenchLockpickOwner.blocksInstant(holder)) {
            return null;
        }
        // A recipe without a gate passes this check; only a gate that names another station gives
        // UNAVAILABLE.
        Optional<KnowledgeRecipeGate> vorgabe = KnowledgeRecipeGateManager.gate(holder.id().identifier());
        if (vorgabe.isPresent()
                && !STATION.equals(vorgabe.orElseThrow().stationTranslationKey())) {
            // Rezept gehört zu einer anderen Station.
            return InventoryRecipeCraftService.Result.UNAVAILABLE;
        }
        var freigabe = KnowledgeCraftingGuard.evaluate(player, holder);
        if (!freigabe.allowed()) {
            return InventoryRecipeCraftService.Result.LOCKED;
        }
        // Bei LIMITED_CRAFTING nur Rezepte, die der Spieler im Rezeptbuch hat.
        if (player.level().getGameRules().get(GameRules.LIMITED_CRAFTING)
                && !player.getRecipeBook().contains(holder.id())) {
            return InventoryRecipeCraftService.Result.LOCKED;
        }

        CraftingMenu werk = new CraftingMenu(FREMD_ID, player.getInventory());
        Slot ergebnis = werk.getResultSlot();
        // The swap happens only when the result slot is not already guarded and both the grid and
        // the result containers have the expected types. Copying the index keeps the new slot at
        // the same position in the slot list.
        if (!(ergebnis instanceof KnowledgeGuardedResultSlot)
                && werk.getInputGridSlots().getFirst().container instanceof CraftingContainer raster
                && ergebnis.container instanceof ResultContainer ergebnisBehaelter) {
            // Ergebnis-Slot durch die Wissens-Wache ersetzen.
            KnowledgeGuardedResultSlot wachSlot = new KnowledgeGuardedResultSlot(
                    player, raster, ergebnisBehaelter, ergebnis.getContainerSlot(),
                    ergebnis.x, ergebnis.y);
            wachSlot.index = ergebnis.index;
            werk.slots.set(ergebnis.index, wachSlot);
            ergebnis = wachSlot;
        }
        try {
            // Both flags are false, so this is neither a max-item nor a creative placement. A
            // ghost placement, or a grid that is still empty, means the materials were not found
            // in the inventory.
            RecipeBookMenu.PostPlaceAction platzierung = werk.handlePlacement(
                    false, false, holder, player.level(), player.getInventory());
            if (platzierung == RecipeBookMenu.PostPlaceAction.PLACE_GHOST_RECIPE
                    || werk.getInputGridSlots().stream().noneMatch(Slot::hasItem)) {
                return InventoryRecipeCraftService.Result.MISSING_MATERIALS;
            }
            // The result container must report this same recipe. If the placed items matched a
            // different recipe, or the guarded slot forbids pickup, the craft is refused.
            if (!(((ResultContainer) ergebnis.container).getRecipeUsed() instanceof RecipeHolder<?> gebaut)
                    || !gebaut.id().equals(holder.id()) || !ergebnis.mayPickup(player)) {
                return InventoryRecipeCraftService.Result.UNAVAILABLE;
            }
            ItemStack zusammengebaut = ergebnis.getItem();
            if (zusammengebaut.isEmpty()) {
                return InventoryRecipeCraftService.Result.UNAVAILABLE;
            }
            // Space is checked before taking, so nothing leaves the result slot when the output
            // has nowhere to go.
            if (!menu.canStoreInventoryRecipeResult(zusammengebaut)) {
                return InventoryRecipeCraftService.Result.INVENTORY_FULL;
            }
            // Takes the whole result stack at once, bounded by its own count.
            ItemStack gezogen = ergebnis.safeTake(
                    zusammengebaut.getCount(), Integer.MAX_VALUE, player);
            if (gezogen.isEmpty()) {
                return InventoryRecipeCraftService.Result.UNAVAILABLE;
            }
            // Copied before storing, because storing can shrink gezogen and the receipt needs the
            // full crafted amount.
            ItemStack angekommen = gezogen.copy();
            // Erst ins Charaktermenü ablegen, Rest ins Inventar, sonst fallen lassen.
            if ((!ablegen(menu, gezogen) || !gezogen.isEmpty())
                    && !gezogen.isEmpty() && !player.getInventory().add(gezogen)) {
                player.drop(gezogen, false);
            }
            try {
                // Failures of the receipt call are ignored, so a finished craft still reports
                // CRAFTED.
                ConfirmedItemReceipt.confirmedPlayerAcquisition(
                        player, angekommen, angekommen.getCount());
            } catch (RuntimeException | LinkageError ignored) {}
            return InventoryRecipeCraftService.Result.CRAFTED;
        } finally {
            // Reste aus dem temporären Raster zurück ins Inventar.
            for (Slot feld : werk.getInputGridSlots()) {
                ItemStack rest = feld.container.removeItemNoUpdate(feld.getContainerSlot());
                if (!rest.isEmpty()) {
                    player.getInventory().placeItemBackInInventory(rest);
                }
            }
            menu.broadcastChanges();
        }
    }

    /// DTCCharacterMenu.moveInventoryRecipeResult ist nicht öffentlich; die Methode
    /// wird einmal per Reflection geholt, bei Fehlschlag gilt das Ablegen als gescheitert.
    private static boolean ablegen(DTCCharacterMenu menu, ItemStack gezogen) {
        try {
            // Any reflective or runtime failure returns false, which sends the whole stack on to
            // the inventory fallback in vorabIntern.
            Method m = verschieben;
            if (m == null) {
                m = DTCCharacterMenu.class
                        .getDeclaredMethod("moveInventoryRecipeResult", ItemStack.class);
                m.setAccessible(true);
                verschieben = m;
            }
            return (Boolean) m.invoke(menu, gezogen);
        } catch (ReflectiveOperationException | RuntimeException nichtGefunden) {
            return false;
        }
    }

    private static RecipeHolder<?> rezept(
            ServerPlayer player, InventoryRecipeCraftPayload payload) {
        // By id, only recipes that have a knowledge gate are looked up. By display id, the parent
        // recipe must already be in the player's recipe book.
        RecipeManager rezeptbuch = player.level().getServer().getRecipeManager();
        if (payload.recipeId().isPresent()) {
            Identifier id = payload.recipeId().orElseThrow();
            return KnowledgeRecipeGateManager.gate(id).isEmpty() ? null
                    : rezeptbuch.byKey(ResourceKey.create(Registries.RECIPE, id)).orElse(null);
        }
        var information = rezeptbuch.getRecipeFromDisplay(new RecipeDisplayId(payload.displayId()));
        return information != null && player.getRecipeBook().contains(information.parent().id())
                ? information.parent() : null;
    }

    private static boolean kleinesRaster(CraftingRecipe rezept) {
        return rezept.placementInfo().slotsToIngredientIndex().size() <= 4
                && (!(rezept instanceof ShapedRecipe figur)
                || (figur.getWidth() <= 2 && figur.getHeight() <= 2));
    }

    /**
     * Accepts only ordinary crafting recipes that can be placed, have ingredients, use at most
     * nine slots and, if shaped, fit within 3x3. A shapeless recipe is limited by its slot count
     * alone.
     */
    private static boolean grossesRaster(CraftingRecipe rezept) {
        if (rezept.getType() != RecipeType.CRAFTING || rezept.isSpecial()) {
            return false;
        }
        var lage = rezept.placementInfo();
        if (lage.isImpossibleToPlace() || lage.ingredients().isEmpty()
                || lage.slotsToIngredientIndex().size() > 9) {
            return false;
        }
        return !(rezept instanceof ShapedRecipe figur)
                || (figur.getWidth() <= 3 && figur.getHeight() <= 3);
    }
}
