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

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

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
        var helmet = new ItemStack(leatherHelmet());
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

    /** The game's leather helmet, as its item registry holds it. */
    private static Item leatherHelmet() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("leather_helmet"));
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            BuiltInRegistries.ITEM.register(key, new Item(new Item.Properties().setId(key).durability(55)
                    .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }
}
