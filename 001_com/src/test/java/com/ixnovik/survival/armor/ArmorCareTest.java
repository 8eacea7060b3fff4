package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.calsator.neofab.neoforge.event.entity.living.ArmorHurtEvent;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A player with light gear care wears a leather helmet (light profile); its wear from a hit shrinks. */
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

        var armor = new EnumMap<EquipmentSlot, ArmorHurtEvent.ArmorEntry>(EquipmentSlot.class);
        armor.put(EquipmentSlot.HEAD, new ArmorHurtEvent.ArmorEntry(helmet, 20.0F));
        var event = Programm.post(new ArmorHurtEvent(armor, player, player.damageSources().generic()));

        // Rank 1 takes 15% off: 20 becomes 17.
        assertEquals(17.0F, event.getNewDamage(EquipmentSlot.HEAD));
    }

    private static void buy(ServerPlayer player, String node, long revision) {
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, 0,
                        revision, revision)).code());
    }
}
