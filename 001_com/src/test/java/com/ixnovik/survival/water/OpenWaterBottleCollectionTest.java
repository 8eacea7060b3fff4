/*
 * Checks WaterInteractionService.request for a sneaking player at water with glass bottles in
 * hand. A single bottle becomes murky water in the hand. From a stack, the filled bottle needs a
 * free inventory slot, and only one fill succeeds per tick. The helpers make sure the murky water
 * item exists, set the player up through WaterDrinkingTest, and call request with the main hand.
 */
package com.ixnovik.survival.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** OpenWaterBottleRequestMixin enters the job at the head of WaterInteractionService.request. */
class OpenWaterBottleCollectionTest {
    /** b7_gear's murky water, as that mod's registration puts it in the item registry. */
    private static Item murkyWater() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_gear", "murky_water"));
        // Registering only when the item is absent lets both tests, run in one JVM, share the
        // registry without registering the id twice.
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }

    private static ServerPlayer sneakerAtTheWater(ItemStack bottles) {
        var player = WaterDrinkingTest.sneaker(WaterDrinkingTest.amWasser(), "bottler");
        player.setItemInHand(InteractionHand.MAIN_HAND, bottles);
        return player;
    }

    private static boolean request(ServerPlayer player) {
        return WaterInteractionService.request(player, InteractionHand.MAIN_HAND);
    }

    @Test
    void aSneakingPlayerFillsTheOneEmptyBottleFromAWaterSource() {
        // Called before the request, so the item exists when the bottle is filled.
        var murky = murkyWater();
        var player = sneakerAtTheWater(new ItemStack(Items.GLASS_BOTTLE));

        assertTrue(request(player));
        assertEquals(murky, player.getMainHandItem().getItem());
    }

    @Test
    void fromAStackTheFilledBottleNeedsRoomInTheInventoryAndComesOnceATick() {
        var murky = murkyWater();
        var player = sneakerAtTheWater(new ItemStack(Items.GLASS_BOTTLE, 4));
        // Every slot but the selected one, which holds the bottles.
        for (int slot = 1; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.SHEARS));

        // With every other slot full, the request is refused and the stack stays at 4.
        assertFalse(request(player));
        assertEquals(4, player.getMainHandItem().getCount());
        // Freeing slot 35 gives the filled bottle a place to go.
        player.getInventory().setItem(35, ItemStack.EMPTY);
        // The refused attempt does not hold back the retry in the same tick; a second fill is.
        assertTrue(request(player));
        // The second fill in the same tick is refused. A count of 3 shows that one bottle was
        // used, and slot 35 holds the murky water.
        assertFalse(request(player));
        assertEquals(3, player.getMainHandItem().getCount());
        assertEquals(murky, player.getInventory().getItem(35).getItem());
    }
}
