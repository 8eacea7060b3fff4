package com.ixnovik.survival.challenge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ChallengeTest {
    @Test
    void craftingATableAdvancesTheFirstTutorialChallenge() {
        var programm = new Programm();
        var player = programm.beitreten("novice");
        // The table's recipe as a data pack would give it, with one ingredient the stand-in has.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:crafting_table")),
                new ShapedRecipe("", CraftingBookCategory.MISC, 1, 1, List.of(Optional.of(Ingredient.of(HolderSet.direct(
                        BuiltInRegistries.ITEM.wrapAsHolder(Items.WHEAT))))),
                        new ItemStackTemplate(Items.CRAFTING_TABLE, 1, DataComponentPatch.EMPTY))))));

        // The inventory's grid finds the recipe; NeoFab's ErgebnisSlotMixin posts the crafted result when it is taken.
        player.inventoryMenu.getSlot(1).set(new ItemStack(Items.WHEAT));
        player.inventoryMenu.clicked(0, 0, ContainerInput.PICKUP, player);

        assertEquals(1, ChallengeService.data(player).progress("crafting_table"));
    }

    @Test
    void meatTakenFromTheFurnaceAndSeedsPickedUpCountForTheirChallengesAndTheMeatGivesExperience() {
        var programm = new Programm();
        var player = programm.beitreten("settler");

        // NeoFab's OfenErgebnisSlotMixin posts the smelted result when the player takes it from the menu's
        // FurnaceResultSlot, AufhebenMixin the pickup of the seeds the player's next tick touches where it stands. The
        // take drops 3 x 0.35 experience as an orb at the player, which the same tick gives it.
        player.openMenu(cookedBeef(programm, 3));
        player.containerMenu.clicked(2, 0, ContainerInput.PICKUP, player);
        programm.level.addFreshEntity(new ItemEntity(programm.level, player.getX(), player.getY(), player.getZ(),
                new ItemStack(Items.WHEAT_SEEDS, 3)));
        programm.ticks(1);

        assertEquals(3, ChallengeService.data(player).progress("cook_meat"));
        assertEquals(3, ChallengeService.data(player).progress("collect_seeds"));
        assertTrue(player.totalExperience >= 1);
    }

    @Test
    void threeCookedBeefShiftClickedOutOfTheFurnaceCompleteCookMeat() {
        var programm = new Programm();
        var player = programm.beitreten("cook");
        player.openMenu(cookedBeef(programm, 3));

        // The menu's quickMoveStack counts the moved stack at the result slot and hands it to its onTake.
        player.containerMenu.clicked(2, 0, ContainerInput.QUICK_MOVE, player);

        assertEquals(3, ChallengeService.data(player).progress("cook_meat"), "its target");
    }

    /** A furnace that has cooked that much beef on the level's ticks, by a smelting recipe for it alone. */
    private static FurnaceBlockEntity cookedBeef(Programm programm, int count) {
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:cooked_beef")),
                new SmeltingRecipe("", CookingBookCategory.FOOD, Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.BEEF))),
                        new ItemStackTemplate(Items.COOKED_BEEF, 1, DataComponentPatch.EMPTY), 0.35F, 200)))));
        var pos = new BlockPos(2, 64, 0);
        programm.level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), 3);
        var furnace = (FurnaceBlockEntity) programm.level.getBlockEntity(pos);
        furnace.setItem(0, new ItemStack(Items.BEEF, count));
        programm.ticks(200 * count);
        return furnace;
    }

    @Test
    void aHitTheRaisedShieldTakesCountsForTheShieldChallenge() {
        var programm = new Programm();
        var player = programm.beitreten("guard");
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        Programm.benutzen(player, InteractionHand.OFF_HAND);

        // NeoFab's LebenSchutzMixin posts the block from the damage path's applyItemBlocking.
        player.hurtServer(programm.level, player.damageSources().generic(), 5.0F);

        assertEquals(1, ChallengeService.data(player).progress("block_with_shield"));
    }

    @Test
    void aZombieThePlayerStrikesDownCountsForTheZombieChallenge() {
        var programm = new Programm();
        var player = programm.beitreten("slayer");
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        programm.level.addFreshEntity(zombie);
        zombie.setHealth(2.0F);
        programm.ticks(1);

        // The blow's death is in the vanilla tag #zombies.
        player.attack(zombie);

        assertEquals(1, ChallengeService.data(player).progress("defeat_zombies"));
    }

    @Test
    void placingAConstructionFrameCountsForItsChallenge() {
        // The frame as b7_core registers it.
        var id = Identifier.parse("b7_core:construction_frame");
        var frame = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
        var programm = new Programm();
        var player = programm.beitreten("builder");
        var stack = new ItemStack(new BlockItem(frame, new Item.Properties()), 2);
        var pos = new BlockPos(1, 64, 1);

        // NeoFab's SetzenMixin posts the block the item use set.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, programm.level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        assertEquals(1, ChallengeService.data(player).progress("place_construction_frame"));
    }

    @Test
    void aPlayerWhoseRecordCarriesTheOlderContactFlagIsCreditedTheTraderOnJoiningAgainAfterADeath() {
        var programm = new Programm();
        var player = programm.beitreten("returning");
        // The older version's contact flag, in NeoForge's per-entity compound; its part PlayerPersisted outlasts a death.
        var persisted = new CompoundTag();
        persisted.putBoolean("b7_settlements.starter_trader_xp", true);
        player.getPersistentData().put("PlayerPersisted", persisted);

        programm.verlassen(programm.sterbenUndWiederkommen(player));
        var again = programm.beitreten("returning");

        assertTrue(ChallengeService.data(again).isClaimed("find_trader"));
    }

    @Test
    void ironBarsAndAGlassBottleMeetTheStationRequirementsThroughTheProgramsTags() {
        var player = new Programm().beitreten("fitter");
        player.getInventory().add(new ItemStack(Items.IRON_BARS, 3));
        player.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));

        // The data packs' tags station_pipe_stock and station_glassware name the two items.
        var snapshot = ChallengeUiModel.snapshot(player);
        var pipes = snapshot.entry("craft_forge").orElseThrow().requirements().get(4);
        var glassware = snapshot.entry("craft_chemistry_bench").orElseThrow().requirements().get(0);

        assertEquals(3, pipes.available());
        assertTrue(pipes.enough());
        assertEquals(1, glassware.available());
    }
}
