package com.ixnovik.survival.vehicleloot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.publicationloot.PublicationLootService;
import com.ixnovik.survival.registry.ModItems;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.junit.jupiter.api.Test;
import de.ixvenia.pathweaver.progression.QuietPresenceTest;

/**
 * A player with a vehicle service rank finds the ANTRIEB magazine more often in magazine loot: the
 * publication loot service hands it to the vehicle loot service, which boosts its weight. No caller
 * in the build hands the service a tag entry's item (of that hook the first commit holds only its
 * accessor, VehicleMagazineTagAccessor), so the test calls it as that hook would.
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
        var original = new LootItem(new ItemStack(magazine), 10);

        var entry = PublicationLootService.entry(TagKey.create(Registries.ITEM,
                Identifier.parse("b7_loot:loot/publications/magazines/workshop")), Holder.direct(magazine), context, original);

        assertEquals(30, entry.getWeight(0.0F));
    }
}
