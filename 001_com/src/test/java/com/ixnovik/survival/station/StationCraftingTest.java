/*
 * Tests station crafting at the fixed spot POS. open places a station block there, optionally
 * replacing every recipe with one, and has the player use it so its StationMenu is open. click
 * sends a container button id through the server's button handler, and tick runs the block's
 * ticker directly a given number of times. outputs sums an item over the output slots, where both
 * products and refunds are expected. Together these cover paying for jobs and refunds on cancel,
 * resuming from a save, the character craft record of a profiled recipe, the forge's shipped steel
 * recipe with fuel, and an unknown cancel token.
 */
package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModBlockEntities;
import com.ixnovik.survival.registry.ModBlocks;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Station crafting: a player opens a station at POS and clicks for jobs; the level ticks it. */
class StationCraftingTest {
    /**
     * Every station in these tests stands here, and tick reads the block state at POS, so open
     * must run before tick.
     */
    static final BlockPos POS = new BlockPos(1, 64, 1);

    @Test
    void aClickOnTheChemistryBenchPaysForJobsThatTheStationDeliversOrRefundsOnCancel() {
        var programm = new Programm();
        var player = programm.beitreten("chemist");
        // The bottle costs two nuggets per job. Five nuggets pay two jobs and leave one, so the
        // third click pays nothing.
        player.getInventory().setItem(0, new ItemStack(Items.IRON_NUGGET, 5));
        var station = open(programm, player, "b7_survival:chemistry/test_bottle", bottle());
        var menu = assertInstanceOf(StationMenu.class, player.containerMenu);

        click(player, 0);
        click(player, 0);
        click(player, 0);
        assertEquals(1, player.getInventory().getItem(0).getCount(), "one nugget pays for no third job");
        // The cancel button is CANCEL_BASE plus a token read from the menu's data slot DATA_JOB0 +
        // 4 + 3, not a fixed number.
        click(player, StationMenu.CANCEL_BASE + menu.data(StationMenu.DATA_JOB0 + 4 + 3));
        // Three ticks are the bottle's full time. One job must deliver its bottle and the
        // cancelled one must return its two nuggets to the output slots.
        tick(programm, station, 3);

        assertEquals(2, outputs(station, Items.IRON_NUGGET));
        assertEquals(1, outputs(station, Items.GLASS_BOTTLE));
        assertTrue(station.jobs().isEmpty());
    }

    @Test
    void aStationLoadedFromItsSaveFinishesTheJobWhereItStopped() {
        var programm = new Programm();
        var player = programm.beitreten("saver");
        // Two nuggets pay exactly one job.
        player.getInventory().setItem(0, new ItemStack(Items.IRON_NUGGET, 2));
        var station = open(programm, player, "b7_survival:chemistry/test_bottle", bottle());
        click(player, 0);
        // Two of the recipe's three ticks pass before the save, so one tick remains.
        tick(programm, station, 2);
        var saved = station.saveCustomOnly(programm.level.registryAccess());

        var state = programm.level.getBlockState(POS);
        // A fresh block entity loaded from the saved tag replaces the old one at POS. A single
        // tick then has to finish the job.
        var loaded = new StationBlockEntity(POS, state);
        loaded.loadAdditional(TagValueInput.create(null, programm.level.registryAccess(), saved));
        programm.level.setBlockEntity(loaded);
        tick(programm, loaded, 1);

        assertEquals(1, outputs(loaded, Items.GLASS_BOTTLE));
        assertTrue(loaded.jobs().isEmpty());
    }

    @Test
    void aProfiledRecipeRunsThroughTheCharactersCraftRecordUnitByUnitUntilCancelled() {
        var programm = new Programm();
        var player = programm.beitreten("glue");
        // The recipe below takes three bones and one sugar per slime ball and 260 ticks, so nine
        // bones and three sugar pay three units.
        player.getInventory().setItem(0, new ItemStack(Items.BONE, 9));
        player.getInventory().setItem(1, new ItemStack(Items.SUGAR, 3));
        var station = open(programm, player, "b7_survival:chemistry/glue_from_bones", new StationRecipe(StationKind.CHEMISTRY,
                List.of(of(Items.BONE, 3), of(Items.SUGAR, 1)), new ItemStackTemplate(Items.SLIME_BALL, 1, DataComponentPatch.EMPTY), 260));
        var menu = (StationMenu) player.containerMenu;

        // The MODE_MAX button is sent in place of the single job button 0.
        click(player, StationMenu.MODE_MAX);
        // 259 ticks give nothing and the 260th gives one ball, which pins the unit's time to
        // exactly 260.
        tick(programm, station, 259);
        assertEquals(0, outputs(station, Items.SLIME_BALL));
        tick(programm, station, 1);
        assertEquals(1, outputs(station, Items.SLIME_BALL));
        // The character's craft record through CharacterProgressionApi must hold the job as READY
        // with one unit done.
        var job = CharacterProgressionApi.craftSnapshot(programm.server, player.getUUID()).tracking().orElseThrow().jobs().getFirst();
        assertEquals(CharacterCraftContract.Phase.READY, job.phase());
        assertEquals(1, job.completedUnits());
        // This job's cancel token sits in data slot DATA_JOB0 + 3.
        click(player, StationMenu.CANCEL_BASE + menu.data(StationMenu.DATA_JOB0 + 3));

        // Of three units paid, one was made, so the two unmade units come back: 6 bones and 2
        // sugar.
        assertEquals(6, outputs(station, Items.BONE));
        assertEquals(2, outputs(station, Items.SUGAR));
        var record = CharacterProgressionApi.craftSnapshot(programm.server, player.getUUID()).tracking().orElseThrow();
        // The record closes through this job's sequence and keeps no jobs.
        assertEquals(job.sequence(), record.closedThrough());
        assertTrue(record.jobs().isEmpty());
    }

    @Test
    void theForgePaysTheShippedSteelRecipeWithCoalFromTheCoalsTagAndBurnsCoalToDeliverIt() {
        var programm = new Programm();
        var player = programm.beitreten("smith");
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 2));
        player.getInventory().setItem(1, new ItemStack(Items.COAL, 2));
        // Opened by kind without replacing recipes, so the forge works from the loaded recipes,
        // and button 0 picks the first of them.
        var station = open(programm, player, StationKind.FORGE);
        var menu = (StationMenu) player.containerMenu;

        click(player, 0);
        assertEquals(1, player.getInventory().getItem(1).getCount(), "the first of the loaded forge recipes, from iron: one coal paid");
        // The other coal, shift-clicked from the hotbar (menu slot 35), goes into the fuel slot and burns 1600 ticks.
        menu.clicked(35, 0, ContainerInput.QUICK_MOVE, player);
        // Four hundred ticks with the coal in the fuel slot must yield one forged steel.
        tick(programm, station, 400);

        assertEquals(1, outputs(station, ModItems.FORGED_STEEL.get()));
    }

    @Test
    void aCancelClickWithATokenThatNamesNoJobAnswersWithTheOverlayMessage() {
        var programm = new Programm();
        var player = programm.beitreten("canceller");
        open(programm, player, "b7_survival:chemistry/test_bottle", bottle());

        // Token 7 names no job, so the click answers with the cancel_held message.
        click(player, StationMenu.CANCEL_BASE + 7);
        assertEquals("message.b7_survival.station.cancel_held",
                ((TranslatableContents) player.systemMessages().getLast().getContents()).getKey());
    }

    /** Two iron nuggets make a glass bottle in three ticks. */
    static StationRecipe bottle() {
        // Duration 3 is the tick count that the first two tests tick against.
        return new StationRecipe(StationKind.CHEMISTRY, List.of(of(Items.IRON_NUGGET, 2)),
                new ItemStackTemplate(Items.GLASS_BOTTLE, 1, DataComponentPatch.EMPTY), 3);
    }

    private static int outputs(StationBlockEntity station, Item item) {
        int count = 0;
        // Slots from OUTPUT_START up to, but not including, SIZE are the output slots.
        for (int slot = StationBlockEntity.OUTPUT_START; slot < StationBlockEntity.SIZE; slot++) {
            if (station.getItem(slot).is(item)) count += station.getItem(slot).getCount();
        }
        return count;
    }

    static SizedIngredient of(Item item, int count) {
        // The ingredient matches this one item only, and count is how many of it the recipe takes.
        return new SizedIngredient(Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(item))), count);
    }

    /** The recipe as a data pack would give it, alone; the player opens the station block placed at POS. */
    static StationBlockEntity open(Programm programm, ServerPlayer player, String id, StationRecipe recipe) {
        // replaceRecipes leaves this recipe as the only one, under an id shaped like a data pack
        // path.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(
                new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse(id)), recipe))));
        return open(programm, player, recipe.kind());
    }

    /** The player opens the station block of that kind placed at POS. */
    static StationBlockEntity open(Programm programm, ServerPlayer player, StationKind kind) {
        // The station's default block state is set at POS, and the block entity created there is
        // returned.
        var block = ModBlocks.STATIONS.get(kind).get();
        var state = block.defaultBlockState();
        programm.level.setBlock(POS, state, 3);
        var station = (StationBlockEntity) programm.level.getBlockEntity(POS);
        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.ZERO, Direction.UP, POS, false));
        return station;
    }

    /** The player's client clicks a button of the station's screen (the server's handleContainerButtonClick). */
    private static void click(ServerPlayer player, int button) {
        // The packet carries the id of whatever menu the player has open, so the player must have
        // a menu open when clicking.
        player.connection.handleContainerButtonClick(new ServerboundContainerButtonClickPacket(player.containerMenu.containerId, button));
    }

    /** The level ticks the station through the ticker its block hands out. */
    private static void tick(Programm programm, StationBlockEntity station, int ticks) {
        // The block state is read again at every tick, and the ticker that getTicker hands out for
        // the STATION type runs on the given station.
        for (int tick = 0; tick < ticks; tick++) {
            var state = programm.level.getBlockState(POS);
            ((StationBlock) state.getBlock()).getTicker(programm.level, state, ModBlockEntities.STATION.get())
                    .tick(programm.level, POS, state, station);
        }
    }
}
