/*
 * Keeps each player's computed armor protection by UUID and reuses it until a fingerprint of worn
 * armor, gloves and the supplemental data revision changes, or until the equipment profile
 * generation moves on. A cache miss runs ArmorComputation and, for server players, pushes the new
 * movement multiplier to ArmorMovementService, so movement is only updated when protection is
 * recomputed. invalidate, forget and clear drop entries so the next get recomputes.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.equipment.EquipmentProfileManager;
import com.ixnovik.survival.equipment.SupplementalEquipmentData;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArmorCache {

    /**
     * Entries leave the map only through invalidate, forget or clear; get never evicts anything.
     */
    private static final Map<UUID, Entry> CACHE = new HashMap<>();

    private ArmorCache() {}

    public static ArmorProtection get(Player player) {
        int fingerprint = fingerprint(player);
        long generation = EquipmentProfileManager.generation();
        Entry existing = CACHE.get(player.getUUID());
        // Both checks are needed: the fingerprint catches changed gear, the generation catches
        // reloaded profiles while the gear stays the same.
        if (existing != null && existing.fingerprint() == fingerprint
                && existing.equipmentGeneration() == generation) {
            return existing.protection();
        }
        ArmorProtection protection = ArmorComputation.calculate(player);
        // A cache hit skips this call and leaves the earlier movement multiplier in place.
        if (player instanceof ServerPlayer serverPlayer) {
            ArmorMovementService.apply(serverPlayer, protection.movementMultiplier());
        }
        CACHE.put(player.getUUID(), new Entry(fingerprint, generation, protection));
        return protection;
    }

    public static void invalidate(Player player) {
        CACHE.remove(player.getUUID());
    }

    public static void forget(UUID playerId) {
        CACHE.remove(playerId);
    }

    public static void clear() {
        CACHE.clear();
    }

    // Hash over worn armor, gloves and the supplemental data revision.
    private static int fingerprint(Player player) {
        // Folds in the four armor slots in a fixed order, then the gloves, then the revision, with
        // the usual 31-multiplier hash; equal hashes are treated as unchanged gear.
        int hash = 1;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            hash = 31 * hash + ItemStack.hashItemAndComponents(player.getItemBySlot(slot));
        }
        SupplementalEquipmentData supplemental =
                player.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
        hash = 31 * hash + ItemStack.hashItemAndComponents(supplemental.gloves());
        // The revision makes any counted change to the supplemental data a cache miss, even when
        // the gloves themselves hash the same.
        return 31 * hash + Long.hashCode(supplemental.revision());
    }

    private record Entry(int fingerprint, long equipmentGeneration, ArmorProtection protection) {}
}
