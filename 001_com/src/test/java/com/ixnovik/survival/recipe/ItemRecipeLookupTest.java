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
import com.ixnovik.survival.station.StationRecipe;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;

import org.junit.jupiter.api.Test;

class ItemRecipeLookupTest {
    @Test
    void aSecondRequestRightAfterTheFirstIsThrottled() {
        var programm = new Programm();
        var player = programm.beitreten("impatient");

        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(1, new ItemStack(Items.COMPASS), 0));
        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(2, new ItemStack(Items.COMPASS), 0));
        programm.ticks(1);

        List<Status> answers = ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player)
                .map(ServerPlayNetworking.Sent::payload)
                .filter(ItemRecipeResponsePayload.class::isInstance).map(ItemRecipeResponsePayload.class::cast)
                .map(ItemRecipeResponsePayload::status).toList();
        assertEquals(List.of(Status.READY, Status.THROTTLED), answers);
    }

    @Test
    void aLookupOfGunpowderAnswersWithTheShippedChemistryRecipeThatMakesIt() {
        var programm = new Programm();
        var player = programm.beitreten("chemist");
        var id = ResourceKey.create(Registries.RECIPE, Identifier.parse("b7_survival:chemistry/gunpowder_basic"));
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(
                new RecipeHolder<>(id, (StationRecipe) Programm.rezept(id.identifier().toString())))));

        ServerPlayNetworking.receive(player, new ItemRecipeRequestPayload(3, new ItemStack(Items.GUNPOWDER), 0));
        programm.ticks(1);

        var answer = ServerPlayNetworking.sent().stream().filter(sent -> sent.player() == player)
                .map(ServerPlayNetworking.Sent::payload).filter(ItemRecipeResponsePayload.class::isInstance)
                .map(ItemRecipeResponsePayload.class::cast).findFirst().orElseThrow();
        assertEquals(Status.READY, answer.status());
        assertEquals(List.of(id.identifier()), answer.entries().stream().map(ItemRecipeResponsePayload.Entry::recipeId).toList());
    }

    /** The identity rule behind the lookup: a worn copy of a result still matches it. */
    @Test
    void aRecipeStillNamesAWornCopyOfItsResultButNotOneWithOtherModData() {
        new Programm();
        var crafted = new ItemStack(ModItems.SALVAGE_WRENCH.get());
        var worn = crafted.copy();
        worn.set(ModDataComponents.EQUIPMENT_QUALITY.get(), 3);
        worn.setDamageValue(12);
        var fueled = crafted.copy();
        fueled.set(ModDataComponents.MOTOR_FUEL.get(), 50);

        assertTrue(ItemRecipeIdentity.matches(worn, crafted));
        assertFalse(ItemRecipeIdentity.matches(fueled, crafted));
    }
}
