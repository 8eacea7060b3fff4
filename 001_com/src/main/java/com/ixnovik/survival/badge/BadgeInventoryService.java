/*
 * Keeps each online player's badge bits current. Event listeners, plus a poll of the inventory's
 * change counter on every player tick, call refresh. refresh seeds the shared cache from the
 * stored attachment, scans the non-equipment slots, and writes the attachment back when it
 * differs. It then records the change counter and passes the status to BadgeNetworking. Logout
 * drops all per-player state, and death forces an empty badge set.
 */
package com.ixnovik.survival.badge;

import com.ixnovik.survival.network.BadgeNetworking;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.item.ItemTossEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

/** Integrates Minecraft inventory events with the cache; it does not inspect equipment. */
public final class BadgeInventoryService {
    /**
     * One cache for all players, keyed by UUID; while a player is online it holds the revision
     * counter.
     */
    private static final BadgeStatusCache CACHE = new BadgeStatusCache();
    /**
     * Last inventory change count seen per player; with no entry, the next poll always rescans.
     */
    private static final Map<UUID, Integer> LAST_INVENTORY_CHANGE = new ConcurrentHashMap<>();

    private BadgeInventoryService() {}

    public static void install(IEventBus bus) {
        bus.addListener(BadgeInventoryService::loggedIn);
        bus.addListener(BadgeInventoryService::loggedOut);
        bus.addListener(BadgeInventoryService::respawned);
        bus.addListener(BadgeInventoryService::changedDimension);
        bus.addListener(BadgeInventoryService::pickedUp);
        bus.addListener(BadgeInventoryService::tossed);
        bus.addListener(BadgeInventoryService::closedContainer);
        bus.addListener(BadgeInventoryService::died);
        // Ticks drive pollInventoryMarker, so changes made outside the listed events are still
        // picked up within one tick.
        bus.addListener(BadgeInventoryService::playerTick);
    }

    public static BadgeStatus status(ServerPlayer player) {
        // Polls first so the returned bits include any inventory change since the last scan.
        pollInventoryMarker(player);
        return player.getData(ModAttachments.BADGE_STATUS.get()).status();
    }

    public static void pollInventoryMarker(ServerPlayer player) {
        int current = player.getInventory().getTimesChanged();
        Integer previous = LAST_INVENTORY_CHANGE.get(player.getUUID());
        // A rescan runs only when the counter moved. For example, a stored 12 against a current 13
        // rescans, while 13 against 13 does nothing.
        if (previous == null || previous != current) refresh(player, BadgeInventoryEvent.INVENTORY_MUTATION);
    }

    public static void clear() { CACHE.clear(); LAST_INVENTORY_CHANGE.clear(); }

    private static void refresh(ServerPlayer player, BadgeInventoryEvent reason) {
        BadgeCacheData old = player.getData(ModAttachments.BADGE_STATUS.get());
        // Seeds only a missing entry, so after login the stored revision carries on; if an entry
        // exists, the cache's own revision wins.
        CACHE.seedIfAbsent(player.getUUID(), old.status(), old.revision());
        BadgeStatusCache.RefreshResult result = CACHE.refresh(player.getUUID(), reason, scanDirectInventory(player));
        // Writes even when the cache saw no change but the attachment disagrees, such as an
        // attachment at revision 3 while the cache is at revision 5.
        if (result.changed() || old.bits() != result.status().bits() || old.revision() != result.revision()) {
            player.setData(ModAttachments.BADGE_STATUS.get(), new BadgeCacheData(BadgeCacheData.CURRENT_SCHEMA,
                result.status().bits(), result.revision()));
        }
        // Records the counter after the scan, so the next tick's poll does not rescan the same
        // inventory.
        LAST_INVENTORY_CHANGE.put(player.getUUID(), player.getInventory().getTimesChanged());
        // Called on every refresh; deciding whether a packet is needed is left to BadgeNetworking.
        BadgeNetworking.syncIfChanged(player, result.status(), HazardRuntime.view(player));
    }

    /** Collects badge item ids from the non-equipment inventory slots. */
    private static DirectInventorySnapshot scanDirectInventory(ServerPlayer player) {
        List<String> direct = new ArrayList<>(4);
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.isEmpty()) continue;
            // Each badge stack adds its id again, but the bitwise OR in
            // BadgeStatus.fromDirectInventory makes duplicates harmless.
            if (stack.getItem() == ModItems.SMOKE_PROTECTION_BADGE.get()) direct.add(BadgeType.SMOKE.itemId());
            else if (stack.getItem() == ModItems.HEAT_PROTECTION_BADGE.get()) direct.add(BadgeType.HEAT.itemId());
            else if (stack.getItem() == ModItems.COLD_PROTECTION_BADGE.get()) direct.add(BadgeType.COLD.itemId());
            else if (stack.getItem() == ModItems.RADIATION_PROTECTION_BADGE.get()) direct.add(BadgeType.RADIATION.itemId());
        }
        return DirectInventorySnapshot.directOnly(direct);
    }

    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer p) refresh(p, BadgeInventoryEvent.LOGIN); }
    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clears this player's cache entry, change marker, hazard state and networking state
            // together, so a later login starts again from the stored attachment.
            UUID id = player.getUUID(); CACHE.removeOnLogout(id); LAST_INVENTORY_CHANGE.remove(id);
            HazardRuntime.forget(id); BadgeNetworking.forget(id);
        }
    }
    private static void respawned(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer p) refresh(p, BadgeInventoryEvent.RESPAWN); }
    private static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer p) refresh(p, BadgeInventoryEvent.DIMENSION_CHANGE); }
    private static void pickedUp(ItemEntityPickupEvent.Post event) { if (event.getPlayer() instanceof ServerPlayer p) refresh(p, BadgeInventoryEvent.PICKUP); }
    private static void tossed(ItemTossEvent event) { if (event.getPlayer() instanceof ServerPlayer p) refresh(p, BadgeInventoryEvent.DROP); }
    private static void closedContainer(PlayerContainerEvent.Close event) { if (event.getEntity() instanceof ServerPlayer p) refresh(p, BadgeInventoryEvent.MOVE); }
    private static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Death scans an empty inventory, so every bit clears and the revision rises if any
            // bit was set. The attachment is written unconditionally.
            CACHE.seedIfAbsent(player.getUUID(), player.getData(ModAttachments.BADGE_STATUS.get()).status(), player.getData(ModAttachments.BADGE_STATUS.get()).revision());
            BadgeStatusCache.RefreshResult result = CACHE.refresh(player.getUUID(), BadgeInventoryEvent.DEATH,
                DirectInventorySnapshot.directOnly(List.of()));
            player.setData(ModAttachments.BADGE_STATUS.get(), new BadgeCacheData(BadgeCacheData.CURRENT_SCHEMA,
                result.status().bits(), result.revision()));
            BadgeNetworking.syncIfChanged(player, result.status(), HazardRuntime.view(player));
        }
    }
    private static void playerTick(PlayerTickEvent.Post event) { if (event.getEntity() instanceof ServerPlayer player) pollInventoryMarker(player); }
}
