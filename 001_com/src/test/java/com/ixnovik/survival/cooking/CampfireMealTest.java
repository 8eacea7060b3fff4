package com.ixnovik.survival.cooking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;

import org.junit.jupiter.api.Test;

/** A cook with meal preparation cooks raw meat on a campfire in less than the native 600 ticks. */
class CampfireMealTest {
    @Test
    void mealPreparationShortensTheCampfireTimeOfTheBeefTheCookPlaces() throws ReflectiveOperationException {
        var programm = new Programm();
        var cook = programm.beitreten("camper");
        QuietPresenceTest.learn(cook, "craft_attribute", "meal_preparation");
        var recipe = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:cooked_beef_from_campfire_cooking")),
                new CampfireCookingRecipe("", CookingBookCategory.FOOD, Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.BEEF))),
                        new ItemStackTemplate(Items.COOKED_BEEF, 1, DataComponentPatch.EMPTY), 0.35F, 600));
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(recipe)));
        var pos = new BlockPos(1, 64, 1);
        programm.level.setBlock(pos, Blocks.CAMPFIRE.defaultBlockState(), 3);
        var campfire = new CampfireBlockEntity(null, pos, Blocks.CAMPFIRE.defaultBlockState());
        programm.level.setBlockEntity(campfire);
        var beef = new ItemStack(Items.BEEF, 3);
        cook.setItemInHand(InteractionHand.MAIN_HAND, beef);

        assertTrue(campfire.placeFood(programm.level, cook, beef));

        assertEquals(2, beef.getCount());
        // The campfire keeps its cooking times to itself.
        var times = CampfireBlockEntity.class.getDeclaredField("cookingTime");
        times.setAccessible(true);
        assertEquals(MealPreparationRules.ticks(600, 1), ((int[]) times.get(campfire))[0]);
    }
}
