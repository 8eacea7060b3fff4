package com.ixnovik.survival.vehicleloot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.TagEntry;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.junit.jupiter.api.Test;
import de.ixvenia.pathweaver.progression.QuietPresenceTest;

/**
 * A player with a vehicle service rank finds the ANTRIEB magazine more often in magazine loot: a
 * pool expanding a publication tag entry hands the magazine to the publication loot service
 * (PublicationLootTagMixin), which hands it to the vehicle loot service, which boosts its weight.
 */
class VehicleMagazineLootTest {
    @Test
    void vehicleServiceRankOneTriplesTheDriveMagazineWeight() {
        var programm = new Programm();
        var player = programm.beitreten("mechanic");
        QuietPresenceTest.learn(player, "craft_attribute", "vehicle_service");
        var magazine = ModItems.KNOWLEDGE_MAGAZINES.get(KnowledgeSeries.ANTRIEB).get();
        var context = new LootContext(programm.level, RandomSource.create(1L), 0.0F,
                Identifier.parse("b7_loot:chests/garage"), Map.of(LootContextParams.THIS_ENTITY, player));
        TagKey<Item> workshop = TagKey.create(Registries.ITEM, Identifier.parse("b7_loot:loot/publications/magazines/workshop"));
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTag(workshop, List.of(BuiltInRegistries.ITEM.wrapAsHolder(magazine)));
        List<LootPoolEntry> picks = new ArrayList<>();

        new TagEntry(workshop, 10, true).expand(context, picks::add);

        assertEquals(30, picks.getFirst().getWeight(0.0F));
    }
}
