package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A player with light gear care wears a leather helmet (light profile); its wear from a hit shrinks (NeoFab's
 *  LebenSchutzMixin posts the armor's wear in the damage path). */
class ArmorCareTest {
    @Test
    void lightGearCareCutsTheHelmetsWear() {
        var programm = new Programm();
        var player = programm.beitreten("tailor");
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);
        buy(player, "craft_attribute", 1L);
        buy(player, "light_gear_care", 2L);
        var helmet = new ItemStack(Items.LEATHER_HELMET);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);

        player.setAbsorptionAmount(100.0F);

        // The helmet's 4 % leave 80.64 of the hit, a wear of a quarter: 20; rank 1 takes 15% off: 17.
        player.hurtServer(programm.level, player.damageSources().generic(), 84.0F);

        assertEquals(17, helmet.getDamageValue());
    }

    private static void buy(ServerPlayer player, String node, long revision) {
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, 0,
                        revision, revision)).code());
    }
}
