package com.ixnovik.survival.ingredientloot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.junit.jupiter.api.Test;
import de.ixvenia.pathweaver.progression.QuietPresenceTest;

/**
 * A cook's kitchen loot draws potatoes more often: the table roll (MealIngredientLootTableMixin),
 * the item entries' picks (MealIngredientLootEntryMixin) and the pool's roll, collection and draw
 * (MealIngredientLootPoolMixin) go through MealIngredientLootService. The second test rolls the
 * pool by hand to move the cook between weighing and drawing, calling the hooks as those mixins do.
 */
class MealIngredientLootTest {
    @Test
    void mealPreparationRankOneDrawsThePotatoWhereTheNativeWeightsDrawIron() {
        var programm = new Programm();
        var cook = programm.beitreten("cook");
        QuietPresenceTest.learn(cook, "craft_attribute", "meal_preparation");
        var id = Identifier.parse("b7_loot:furniture/kitchen");
        var table = new LootTable(id, List.of(new LootPool(List.<LootPoolEntryContainer>of(
                new LootItem(new ItemStack(Items.POTATO), 1), new LootItem(new ItemStack(Items.IRON_INGOT), 1)))));
        programm.server.reloadableRegistries().putLootTable(ResourceKey.create(Registries.LOOT_TABLE, id), table);

        // The seed draws slot 2 of the cook's 4 (potato 3, iron 1) and slot 1 of the native 2.
        assertEquals(Items.POTATO, table.getRandomItems(new LootContext(programm.level, RandomSource.create(1L), 0.0F, id,
                Map.of(LootContextParams.THIS_ENTITY, cook))).getFirst().getItem());
        assertEquals(Items.IRON_INGOT, table.getRandomItems(new LootContext(programm.level, RandomSource.create(1L), 0.0F, id,
                Map.of())).getFirst().getItem());
    }

    @Test
    void aCookWhoMovesWhileThePoolRollsDrawsFromTheNativeWeights() {
        var programm = new Programm();
        var player = programm.beitreten("restless");
        QuietPresenceTest.learn(player, "craft_attribute", "meal_preparation");

        assertEquals(2, drawBound(programm, player, () -> player.setPos(player.position().add(1.0, 0.0, 0.0)), new ArrayList<>()));
    }

    /**
     * Rolls one pool of the kitchen table for the player as the game's pool does, weighing a potato
     * and an iron ingot of weight 1 each (between weighing and drawing, {@code between} runs), then
     * drawing the slot two below the bound into {@code loot}. Returns the draw's bound.
     */
    private static int drawBound(Programm programm, ServerPlayer player, Runnable between, List<ItemStack> loot) {
        var id = Identifier.parse("b7_loot:furniture/kitchen");
        var table = new LootTable(id);
        programm.server.reloadableRegistries().putLootTable(ResourceKey.create(Registries.LOOT_TABLE, id), table);
        var context = new LootContext(programm.level, RandomSource.create(1L), 0.0F, id,
                Map.of(LootContextParams.THIS_ENTITY, player));
        int[] bound = new int[1];
        MealIngredientLootService.table(table, context, loot::add, emit -> MealIngredientLootService.roll(context, () -> {
            List<LootPoolEntry> weighed = new ArrayList<>();
            for (Item item : new Item[] {Items.POTATO, Items.IRON_INGOT}) {
                var entry = MealIngredientLootService.entry(Holder.direct(item), context, new LootItem(new ItemStack(item), 1));
                weighed.add(MealIngredientLootService.cache(entry, context));
            }
            between.run();
            int slot = MealIngredientLootService.draw(2, drawn -> { bound[0] = drawn; return drawn - 2; });
            for (var entry : weighed) {
                slot -= entry.getWeight(context.getLuck());
                if (slot < 0) {
                    entry.createItemStack(emit, context);
                    return;
                }
            }
        }));
        return bound[0];
    }
}
