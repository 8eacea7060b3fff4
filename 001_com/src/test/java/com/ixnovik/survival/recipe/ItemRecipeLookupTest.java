/*
 * Tests the item recipe lookup through its payloads. Players send an ItemRecipeRequestPayload
 * holding a number, a stack and 0. After programm.ticks(1), the test reads the
 * ItemRecipeResponsePayload answers recorded for each player in ServerPlayNetworking.sent. It
 * checks that back-to-back requests are throttled, that a READY answer has the right recipe ids
 * and resolved ingredient slots, and that ItemRecipeIdentity decides which stacks still count as a
 * recipe's result.
 */
package com.ixnovik.survival.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.ItemRecipeRequestPayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload.Status;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.registry.ModItems;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import org.junit.jupiter.api.Test;

class ItemRecipeLookupTest {
    @Test
    void aSecondRequestRightAfterTheFirstIsThrottled() {
        var programm = new Programm();
        var player = programm.beitreten("impatient");

        // Both requests come from one player before any tick; the answers are expected READY and
        // then THROTTLED, in the order they were sent.
        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(1, new ItemStack(Items.COMPASS), 0));
        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(2, new ItemStack(Items.COMPASS), 0));
        programm.ticks(1);

        // The == filter compares player objects, so answers sent to other players in the shared
        // sent list are left out.
        List<Status> answers = ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player)
                .map(ServerPlayNetworking.Sent::payload)
                .filter(ItemRecipeResponsePayload.class::isInstance).map(ItemRecipeResponsePayload.class::cast)
                .map(ItemRecipeResponsePayload::status).toList();
        assertEquals(List.of(Status.READY, Status.THROTTLED), answers);
    }

    @Test
    void aLookupAnswersTheLoadedRecipesThatMakeTheItemWithTheirIngredientSlots() {
        var programm = new Programm();
        var chemist = programm.beitreten("chemist");
        // Two players in one Programm, so each answer can be picked out by its recipient.
        var burglar = programm.beitreten("burglar");

        ServerPlayNetworking.receive(chemist, new ItemRecipeRequestPayload(3, new ItemStack(Items.GUNPOWDER), 0));
        ServerPlayNetworking.receive(burglar, new ItemRecipeRequestPayload(4, new ItemStack(ModItems.LOCKPICK.get()), 0));
        programm.ticks(1);

        var gunpowder = answer(chemist);
        // Exactly one recipe id is expected for gunpowder, so any other loaded recipe that makes
        // it would break this list.
        assertEquals(List.of(Identifier.parse("b7_survival:chemistry/gunpowder_basic")), gunpowder.entries().stream()
                .map(ItemRecipeResponsePayload.Entry::recipeId).toList());
        var chemistry = (ShapelessCraftingRecipeDisplay) gunpowder.entries().getFirst().display().display();
        // Six shapeless slots: two accept coal or charcoal, and four accept bone meal. Each slot
        // resolves to the list of items it displays.
        assertEquals(List.of(List.of(Items.COAL, Items.CHARCOAL), List.of(Items.COAL, Items.CHARCOAL), List.of(Items.BONE_MEAL),
                List.of(Items.BONE_MEAL), List.of(Items.BONE_MEAL), List.of(Items.BONE_MEAL)), slots(chemistry.ingredients(), programm));
        var lockpick = answer(burglar);
        assertEquals(List.of(Identifier.parse("b7_survival:lockpick")), lockpick.entries().stream()
                .map(ItemRecipeResponsePayload.Entry::recipeId).toList());
        var grid = (ShapedCraftingRecipeDisplay) lockpick.entries().getFirst().display().display();
        // A shaped grid of three slots whose middle one resolves to no items, an empty cell
        // between the iron ingot and the mechanical parts.
        assertEquals(List.of(List.of(Items.IRON_INGOT), List.of(), List.of(ModItems.MECHANICAL_PARTS.get())),
                slots(grid.ingredients(), programm));
    }

    private static ItemRecipeResponsePayload answer(ServerPlayer player) {
        // findFirst takes the earliest response to that player, and the assertion below makes the
        // helper fail if that response is not READY.
        var answer = ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player)
                .map(ServerPlayNetworking.Sent::payload).filter(ItemRecipeResponsePayload.class::isInstance)
                .map(ItemRecipeResponsePayload.class::cast).findFirst().orElseThrow();
        assertEquals(Status.READY, answer.status());
        return answer;
    }

    private static List<List<Item>> slots(List<SlotDisplay> slots, Programm programm) {
        // Each SlotDisplay is resolved with a context built from programm.level and reduced to its
        // items, in slot order.
        return slots.stream().map(slot -> slot.resolveForStacks(SlotDisplayContext.fromLevel(programm.level)).stream()
                .map(ItemStack::getItem).toList()).toList();
    }

    /** The identity rule behind the lookup: a worn copy of a result still matches it. */
    @Test
    void aRecipeStillNamesAWornCopyOfItsResultButNotOneWithOtherModData() {
        // Only the constructor call is needed here; its result is not stored.
        new Programm();
        var crafted = new ItemStack(ModItems.SALVAGE_WRENCH.get());
        var worn = crafted.copy();
        // worn differs from crafted by an equipment quality of 3 and 12 damage and still matches;
        // fueled differs only by 50 motor fuel and does not match.
        worn.set(ModDataComponents.EQUIPMENT_QUALITY.get(), 3);
        worn.setDamageValue(12);
        var fueled = crafted.copy();
        fueled.set(ModDataComponents.MOTOR_FUEL.get(), 50);

        assertTrue(ItemRecipeIdentity.matches(worn, crafted));
        assertFalse(ItemRecipeIdentity.matches(fueled, crafted));
    }
}
