/*
 * Drives the sized workbench exchange through ServerPlayNetworking. The recipe manager holds only
 * a bowl recipe that costs two iron ingots, and the player opens a crafting table with three
 * ingots in its inventory. A Request carries the menu id, a ticket and a quote index, and the
 * server answers with a State. NO_TICKET with index -1 asks for an offer, the offer's ticket with
 * index 0 crafts, and a repeat with one ingot left answers MISSING. Once the menu is closed, the
 * same request gets no State at all. last and states read the server's sent log.
 */
package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SizedWorkbenchTest {
    @Test
    void aQuotedRecipeIsCraftedOnceForItsTicketAtACraftingTableUntilTheMenuCloses() {
        var programm = new Programm();
        var player = programm.beitreten("joiner");
        // One bowl from a sized ingredient of two iron ingots. The two empty lists and the
        // trailing 0 are passed as they stand, and the place is the crafting table.
        var recipe = new SizedWorkbenchRecipe(new ItemStackTemplate(Items.BOWL, 1, DataComponentPatch.EMPTY),
                List.of(new SizedIngredient(Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.IRON_INGOT))), 2)),
                List.of(), List.of(), SizedWorkbenchRecipe.Place.CRAFTING_TABLE, 0);
        // replaceRecipes leaves this bowl recipe as the only recipe, so the single quote is this
        // one.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(
                new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("b7_survival:bowl")), recipe))));
        var pos = new BlockPos(5, 64, 5);
        programm.level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        // The table is opened with the empty main hand. The cast below fails unless a CraftingMenu
        // opened.
        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        int menu = ((CraftingMenu) player.containerMenu).containerId;
        // Three ingots allow one craft of two and leave one. That explains MISSING on the second
        // craft and the final counts of 1 ingot and 1 bowl.
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 3));

        ServerPlayNetworking.receive(player, new SizedWorkbenchNetwork.Request(menu, SizedWorkbenchNetwork.NO_TICKET, -1));
        var offer = last();
        assertEquals(SizedWorkbenchNetwork.Status.READY, offer.status());
        assertEquals(1, offer.quotes().size());
        ServerPlayNetworking.receive(player, new SizedWorkbenchNetwork.Request(menu, offer.ticket(), 0));
        assertEquals(SizedWorkbenchNetwork.Status.CRAFTED, last().status());
        // The CRAFTED answer's ticket is reused for a second craft of quote 0.
        ServerPlayNetworking.receive(player, new SizedWorkbenchNetwork.Request(menu, last().ticket(), 0));

        assertEquals(SizedWorkbenchNetwork.Status.MISSING, last().status());
        assertEquals(1, count(player, Items.IRON_INGOT));
        assertEquals(1, count(player, Items.BOWL));
        // The number of State answers sent so far. Equality after the closed-menu request means
        // nothing new was sent.
        var answers = states();
        player.closeContainer();
        ServerPlayNetworking.receive(player, new SizedWorkbenchNetwork.Request(menu, last().ticket(), 0));
        assertEquals(answers, states(), "a closed menu's ticket is answered no more");
    }

    private static long states() {
        // Counts every State the server has sent, from any test, so only differences are compared.
        return ServerPlayNetworking.sent().stream().filter(sent -> sent.payload() instanceof SizedWorkbenchNetwork.State).count();
    }

    private static int count(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.Item item) {
        // Sums the stacks of the item over the inventory's non-equipment slots.
        return player.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    private static SizedWorkbenchNetwork.State last() {
        // reduce keeps the newest State. orElseThrow fails the test if none was ever sent.
        return ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                .filter(SizedWorkbenchNetwork.State.class::isInstance).map(SizedWorkbenchNetwork.State.class::cast)
                .reduce((a, b) -> b).orElseThrow();
    }
}
