/*
 * Replaces the result slot of crafting and smithing menus with guarded slot classes, for server
 * players only. Listeners registered by install fire when a container opens, and on login and
 * respawn for the player's own inventory menu. Each replacement keeps the slot's index and
 * position, and a slot that is already guarded is left alone, so repeated events change nothing.
 */
package com.ixnovik.survival.knowledge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

/** Installs guarded result slots into crafting and smithing menus. */
public final class KnowledgeCraftingIntegration {
    private KnowledgeCraftingIntegration() {}

    public static void install(IEventBus gameBus) {
        gameBus.addListener(KnowledgeCraftingIntegration::opened);
        gameBus.addListener(KnowledgeCraftingIntegration::loggedIn);
        gameBus.addListener(KnowledgeCraftingIntegration::respawned);
    }

    private static void opened(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getContainer() instanceof AbstractCraftingMenu menu) guardCrafting(player, menu);
        else if (event.getContainer() instanceof SmithingMenu menu) guardSmithing(menu);
    }

    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) guardCrafting(player, player.inventoryMenu);
    }

    private static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) guardCrafting(player, player.inventoryMenu);
    }

    @SuppressWarnings("removal")
    private static void guardCrafting(ServerPlayer player, AbstractCraftingMenu menu) {
        Slot resultSlot = menu.getResultSlot();
        // The instanceof check keeps repeated calls from wrapping twice; a menu without input
        // slots has no grid to guard.
        if (resultSlot instanceof KnowledgeGuardedResultSlot || menu.getInputGridSlots().isEmpty()) return;
        Slot firstInput = menu.getInputGridSlots().getFirst();
        // The guarded slot needs the concrete crafting and result containers, so menus built on
        // other container types stay unguarded.
        if (!(firstInput.container instanceof CraftingContainer craftingContainer)
                || !(resultSlot.container instanceof ResultContainer resultContainer)) return;

        KnowledgeGuardedResultSlot guarded = new KnowledgeGuardedResultSlot(
                player, craftingContainer, resultContainer,
                resultSlot.getContainerSlot(), resultSlot.x, resultSlot.y);
        // The new slot takes the old index and is set in place rather than added, so the slot
        // count and every other slot's position stay unchanged.
        guarded.index = resultSlot.index;
        menu.slots.set(resultSlot.index, guarded);
    }

    private static void guardSmithing(SmithingMenu menu) {
        int resultSlotInt = menu.getResultSlot();
        Slot resultSlot = menu.getSlot(resultSlotInt);
        if (resultSlot instanceof KnowledgeGuardedSmithingResultSlot) return;
        if (!(resultSlot.container instanceof ResultContainer resultContainer)) return;

        KnowledgeGuardedSmithingResultSlot guarded =
                new KnowledgeGuardedSmithingResultSlot(resultSlot, resultContainer);
        guarded.index = resultSlot.index;
        menu.slots.set(resultSlotInt, guarded);
    }
}
