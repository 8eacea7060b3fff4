/*
 * Uses a lit campfire in a Programm world to check that placing raw beef depends on the cook's
 * food knowledge, and that meal preparation changes the cooking time set when the beef goes on.
 * Field initialisers build a fresh Programm and campfire for each test, and replace the server's
 * recipes with one 600-tick campfire recipe from beef to cooked beef. Placing runs through the
 * game mode's useItemOn, as a right click on the block would. knowing sets ten VORRAT knowledge
 * entries on the cook, which these tests treat as enough to cook beef.
 */
package com.ixnovik.survival.cooking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Beef on a campfire, used by a cook: the food knowledge gate and meal preparation. */
class CampfireMealTest {
    /**
     * The campfire's block; use aims at its centre on the top face.
     */
    private static final BlockPos POS = new BlockPos(1, 64, 1);

    private final Programm programm = new Programm();
    /**
     * Declared after programm because Java runs field initialisers in order, and the campfire
     * needs the world programm builds.
     */
    private final CampfireBlockEntity campfire = campfire(programm);

    @Test
    void anUntaughtCooksBeefIsRefusedOnTheCampfireATaughtCooksCooksOnTheLevelsTicks() {
        var cook = programm.beitreten("camper");
        var beef = new ItemStack(Items.BEEF, 3);
        cook.setItemInHand(InteractionHand.MAIN_HAND, beef);

        use(cook, beef);
        // Refused: the held stack keeps all 3 beef.
        assertEquals(3, beef.getCount());
        knowing(cook);
        use(cook, beef);
        // Accepted: one beef goes onto the campfire, leaving 2 in the hand.
        assertEquals(2, beef.getCount());
        // 600 ticks is the recipe's full cooking time.
        programm.ticks(600);

        // Slot 0 is empty again and one cooked beef lies nearby, so the campfire finished the beef
        // and dropped the result.
        assertTrue(campfire.getItems().get(0).isEmpty());
        assertEquals(1, programm.level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(1.0)).stream()
                .filter(item -> item.getItem().is(Items.COOKED_BEEF)).count());
    }

    @Test
    void mealPreparationShortensTheCampfireTimeOfTheBeefTheCookPlaces() throws ReflectiveOperationException {
        var cook = programm.beitreten("camper");
        // Meal preparation is learned before the beef goes on, since the test reads the time set
        // at placement.
        QuietPresenceTest.learn(cook, "craft_attribute", "meal_preparation");
        knowing(cook);
        var beef = new ItemStack(Items.BEEF, 3);
        cook.setItemInHand(InteractionHand.MAIN_HAND, beef);

        use(cook, beef);

        assertEquals(2, beef.getCount());
        // The campfire keeps its cooking times to itself.
        var times = CampfireBlockEntity.class.getDeclaredField("cookingTime");
        // The field is private, so reading it needs setAccessible.
        times.setAccessible(true);
        // Slot 0's time must equal what MealPreparationRules.ticks gives for 600 and 1, not the
        // recipe's plain 600.
        assertEquals(MealPreparationRules.ticks(600, 1), ((int[]) times.get(campfire))[0]);
    }

    /** The cook uses the held stack on the campfire through the game mode. */
    private void use(ServerPlayer cook, ItemStack held) {
        // A hit on the block's centre from above, as a right click on the campfire would send.
        cook.gameMode.useItemOn(cook, programm.level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));
    }

    /** A lit campfire whose one recipe cooks beef in the game's 600 ticks. */
    private static CampfireBlockEntity campfire(Programm programm) {
        // The recipe takes the game's own id, beef as a direct one-item holder set, gives one
        // cooked beef with 0.35 experience, and takes 600 ticks.
        var recipe = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:cooked_beef_from_campfire_cooking")),
                new CampfireCookingRecipe("", CookingBookCategory.FOOD, Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.BEEF))),
                        new ItemStackTemplate(Items.COOKED_BEEF, 1, DataComponentPatch.EMPTY), 0.35F, 600));
        // Replaces every server recipe with this one, so beef is the only item the campfire can
        // cook.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(recipe)));
        // The campfire's default state is lit; flag 3 both updates neighbours and sends the change
        // to clients.
        programm.level.setBlock(POS, Blocks.CAMPFIRE.defaultBlockState(), 3);
        // Placing the campfire block gives the level its block entity, which the cast reads back.
        return (CampfireBlockEntity) programm.level.getBlockEntity(POS);
    }

    private static void knowing(ServerPlayer cook) {
        // Starts from empty and adds VORRAT ten times, replacing whatever knowledge the cook held;
        // addOne returns a new value each time.
        var knowledge = KnowledgeData.empty();
        for (int i = 0; i < 10; i++) knowledge = knowledge.addOne(KnowledgeSeries.VORRAT);
        cook.setData(ModAttachments.KNOWLEDGE.get(), knowledge);
    }
}
