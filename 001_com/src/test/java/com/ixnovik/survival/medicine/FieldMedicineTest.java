package com.ixnovik.survival.medicine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;
import com.mojang.serialization.JsonOps;

import de.calsator.neofab.DatenKarten;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import java.util.HashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;

import org.junit.jupiter.api.Test;

/**
 * A hurt player with field medicine rank 1 finishes using a medicine whose consumable profile a
 * data pack gives (b7_gear's bandage; item and profile put where that mod's registration and data
 * pack would): the heal rate is scaled by the rank and the medicine XP reaches the ledger.
 */
class FieldMedicineTest {
    @Test
    void aRankedMedicScalesTheHealRateAndEarnsMedicineXp() {
        var programm = new Programm();
        var bandage = bandage();
        var player = programm.beitreten("medic");
        QuietPresenceTest.learn(player, "support_attribute", "field_medicine");
        player.setHealth(10.0F);
        programm.ticks(1); // the survival engine's first tick gives the player a survival state
        long xp = CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp();

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(bandage));
        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        var state = player.getData(ModAttachments.SURVIVAL_STATE);
        assertEquals(6.0F, state.healReserve());
        // Rank 1: the rate 0.4 heals at 1.25 times; FIRST_AID quality gives 100 XP times 3.
        assertEquals(0.5F, state.healPerSecond(), 1e-6);
        assertEquals(xp + 300, CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp());
    }

    private static Item bandage() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_gear", "first_aid_bandage"));
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)
                    .component(DataComponents.CONSUMABLE, Consumable.builder().build())));
        }
        var profile = DtcDataMaps.CONSUMABLE.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"type\":\"medicine\",\"vitals\":{\"heal_reserve\":6.0,\"heal_per_second\":0.4},"
                        + "\"quality_tier\":2,\"audit_reason\":\"first aid bandage\"}")).getOrThrow();
        @SuppressWarnings("unchecked")
        var values = new HashMap<Object, Object>(DatenKarten.karte(BuiltInRegistries.ITEM, DtcDataMaps.CONSUMABLE));
        values.put(key, profile);
        DatenKarten.setzen(DtcDataMaps.CONSUMABLE, values);
        return BuiltInRegistries.ITEM.getValue(key);
    }
}
