/*
 * Checks that a heat protection badge put in the inventory before the login event is reported by
 * BadgeInventoryService as the heat badge and not the cold one. It also checks that the desert
 * profile from HazardProfileManager gives a warning on a short run and exposure on a long one when
 * no badge is held.
 */
package com.ixnovik.survival.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class HazardBadgeTest {
    @Test
    void aBadgeCarriedAtLoginProtectsFromItsHazard() {
        var player = new Programm().beitreten("scout");
        // Slot 5 is an ordinary inventory slot, and the stack is placed before the login event is
        // posted.
        player.getInventory().setItem(5, new ItemStack(ModItems.HEAT_PROTECTION_BADGE.get()));
        Programm.post(new PlayerEvent.PlayerLoggedInEvent(player));

        BadgeStatus status = BadgeInventoryService.status(player);
        assertTrue(status.has(BadgeType.HEAT));
        assertFalse(status.has(BadgeType.COLD));
    }

    @Test
    void theShippedDesertProfileWarnsThenRaisesExposureWithoutTheBadge() {
        new Programm();
        var catalog = HazardProfileManager.current();

        // Both calls start from zero exposure with no badge, and only the last two arguments
        // differ: 10 and 1 here, 400 and 20 below.
        var warning = HazardProtectionEngine.advance(catalog, "b7_biomes:desert", BadgeStatus.NONE, 0.0, 10, 1);
        var exposed = HazardProtectionEngine.advance(catalog, "b7_biomes:desert", BadgeStatus.NONE, 0.0, 400, 20);

        assertEquals(HazardProtectionEngine.State.WARNING, warning.state());
        assertEquals(HazardProtectionEngine.State.EXPOSED, exposed.state());
        // The long run leaves exposure at 1.0, within 1e-9.
        assertEquals(1.0, exposed.exposure(), 1e-9);
    }
}
