/*
 * Checks that the crop practice skill adds produce to a harvest's loot, in two ways. Direct cases
 * open CropPracticeHarvest themselves and hand a one-item drop list to the loot modify hook
 * through rolled, which counts the produce once the hook has run. Game-mode cases install a
 * one-entry loot table for the block, break or pick it through the player's game mode so the
 * mixins open the harvest, and count the items dropped around POS. A scope pays its bonus once,
 * and a nested open at the same place reports allowNative false. Skills come from
 * QuietPresenceTest.learn or from tree ranks bought with awarded XP.
 */
package com.ixnovik.survival.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The data pack's crop practice loot modifier adds produce to the loot of a harvest the player
 * opened. A break opens it (CropPracticeBreakMixin), and so does a bush picked by hand
 * (CropPracticePickMixin) and cave vines picked (CropPracticeVinePickMixin); the other cases open
 * it with the arguments those hooks pass.
 */
class CropPracticeHarvestTest {
    /**
     * The one crop position every test uses; dropped counts the item entities around it.
     */
    private static final BlockPos POS = new BlockPos(2, 64, 2);
    /**
     * Wheat at AGE_7 value 7, its last growth stage; it serves as the loot context's block state
     * and as the block placed for the break test.
     */
    private static final BlockState RIPE = Blocks.WHEAT.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7);

    @Test
    void cropPracticeRankOneDoublesTheWheatOfARipeCropOnceAndNotWhenTheHarvestIsOpenedAgainWhileRunning() {
        var programm = new Programm();
        var player = programm.beitreten("farmer");
        // The test name takes this as crop practice at rank one, which adds one wheat.
        QuietPresenceTest.learn(player, "field_attribute", "crop_practice");

        // try-with-resources closes the harvest after the rolls; the rolls inside the block run
        // while it is open.
        try (var scope = CropPracticeHarvest.open(programm.level, POS, RIPE, player, player.getMainHandItem(), false)) {
            assertEquals(2, wheat(programm, player));
            // The second roll in the same scope counts only the table's own wheat.
            assertEquals(1, wheat(programm, player), "a harvest earns its bonus once");
        }
        try (var scope = CropPracticeHarvest.open(programm.level, POS, RIPE, player, player.getMainHandItem(), false)) {
            try (var again = CropPracticeHarvest.open(programm.level, POS, RIPE, player, player.getMainHandItem(), false)) {
                // Opening again at the same position while the outer scope is still open gives a
                // scope whose allowNative is false.
                assertFalse(again.allowNative());
            }
            // Counted after the inner scope has closed but while the outer one is still open.
            assertEquals(1, wheat(programm, player), "opened again at its own place, the harvest earns nothing");
        }
    }

    @Test
    void breakingARipeCropWithCropPracticeDropsTheBonus() {
        var programm = new Programm();
        var player = programm.beitreten("reaper");
        QuietPresenceTest.learn(player, "field_attribute", "crop_practice");
        var id = Identifier.withDefaultNamespace("blocks/wheat");
        // A table with one pool dropping one wheat, so the break yields 1 from the table and any
        // more from the skill.
        programm.server.reloadableRegistries().putLootTable(ResourceKey.create(Registries.LOOT_TABLE, id),
                new LootTable(id, List.of(new LootPool(List.of(new LootItem(new ItemStack(Items.WHEAT), 1))))));
        programm.level.setBlock(POS, RIPE, 3);

        // The break runs through the game mode, which is where CropPracticeBreakMixin opens the
        // harvest.
        player.gameMode.destroyBlock(POS);

        // 1 wheat from the table plus 1 from rank one gives 2.
        assertEquals(2, dropped(programm));
    }

    /** How many items lie dropped at the crop. */
    private static int dropped(Programm programm) {
        // inflate(1.0) widens the block's box by one on every side, so items that pop out beside
        // the crop still count; counts are summed because one entity can hold a stack of several.
        return programm.level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(1.0)).stream()
                .mapToInt(item -> item.getItem().getCount()).sum();
    }

    @Test
    void pickingARipeBushThatStillStandsEarnsExtraBerries() {
        var programm = new Programm();
        var player = programm.beitreten("picker");
        QuietPresenceTest.learn(player, "field_attribute", "crop_practice");
        var id = Identifier.withDefaultNamespace("harvest/sweet_berry_bush");
        // The bush's table drops 2 sweet berries per pick.
        programm.server.reloadableRegistries().putLootTable(ResourceKey.create(Registries.LOOT_TABLE, id),
                new LootTable(id, List.of(new LootPool(List.of(new LootItem(new ItemStack(Items.SWEET_BERRIES, 2), 1))))));
        // AGE_3 value 3 is the bush's oldest stage, ripe for picking.
        var bush = Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(BlockStateProperties.AGE_3, 3);
        programm.level.setBlock(POS, bush, 3);

        // Using the held item on the bush's top face goes through CropPracticePickMixin while the
        // bush stays standing.
        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));

        // 4 dropped against the table's 2 means the harvest added 2 berries.
        assertEquals(4, dropped(programm));
    }

    @Test
    void pickingTheGlowBerriesOfCaveVinesEarnsExtraBerries() {
        var programm = new Programm();
        var player = programm.beitreten("forager");
        QuietPresenceTest.learn(player, "field_attribute", "crop_practice");
        var id = Identifier.withDefaultNamespace("harvest/cave_vine");
        programm.server.reloadableRegistries().putLootTable(ResourceKey.create(Registries.LOOT_TABLE, id),
                new LootTable(id, List.of(new LootPool(List.of(new LootItem(new ItemStack(Items.GLOW_BERRIES), 1))))));
        // BERRIES true gives the vine glow berries to pick.
        var vine = Blocks.CAVE_VINES.defaultBlockState().setValue(BlockStateProperties.BERRIES, true);
        programm.level.setBlock(POS, vine, 3);

        player.gameMode.useItemOn(player, programm.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));

        // 1 berry from the table plus 1 from the skill.
        assertEquals(2, dropped(programm));
    }

    @Test
    void aPumpkinCountsOnlyWhenAnAttachedStemFacesIt() {
        var programm = new Programm();
        var player = programm.beitreten("gourd");
        QuietPresenceTest.learn(player, "field_attribute", "crop_practice");
        var pumpkin = Blocks.PUMPKIN.defaultBlockState();
        programm.level.setBlock(POS, pumpkin, 3);
        // The stem goes on the block east of the pumpkin, so it faces the pumpkin only when it
        // points WEST.
        var stem = Blocks.ATTACHED_PUMPKIN_STEM.defaultBlockState();

        // Runs the same harvest twice: first with the stem facing EAST, away from the pumpkin,
        // then facing WEST, toward it; the expected counts are 1 and then 2.
        assertEquals(List.of(1, 2), java.util.stream.Stream.of(Direction.EAST, Direction.WEST).map(facing -> {
            // Each pass overwrites the stem at POS.east() with the next facing.
            programm.level.setBlock(POS.east(), stem.setValue(BlockStateProperties.HORIZONTAL_FACING, facing), 3);
            // The break hook records the stem while the pumpkin stands, then opens the harvest.
            CropPracticeHarvest.observeStem(programm.level, POS, pumpkin, player);
            try (var scope = CropPracticeHarvest.open(programm.level, POS, pumpkin, player, player.getMainHandItem(), false)) {
                // The same four loot parameters the wheat helper passes, with the pumpkin as block
                // state.
                return rolled(programm, "blocks/pumpkin", new ItemStack(Items.PUMPKIN), Map.of(
                        LootContextParams.BLOCK_STATE, pumpkin, LootContextParams.THIS_ENTITY, player,
                        LootContextParams.TOOL, player.getMainHandItem(), LootContextParams.ORIGIN, Vec3.atCenterOf(POS)));
            }
        }).toList());
    }

    @Test
    void cropPracticeEndsAtRankThreeSoTheHarvestNeverMeetsARankItsRulesRefuse() {
        var programm = new Programm();
        var player = programm.beitreten("grower");
        // Awards the XP needed to reach level 9, so all seven purchases below can commit.
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(9), 0L);
        // Four field_attribute ranks, then three crop_practice ranks, each of which must come back
        // COMMITTED.
        for (String node : List.of("field_attribute", "field_attribute", "field_attribute", "field_attribute",
                "crop_practice", "crop_practice", "crop_practice")) {
            assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, buyNext(player, node));
        }

        // A fourth crop_practice purchase is refused with MAXIMUM_RANK, so rank 3 is the top a
        // harvest can meet.
        assertEquals(CharacterTreePurchasePolicy.Code.MAXIMUM_RANK, buyNext(player, "crop_practice"));
        try (var scope = CropPracticeHarvest.open(programm.level, POS, RIPE, player, player.getMainHandItem(), false)) {
            // 1 wheat from the table plus 2 from rank three.
            assertEquals(3, wheat(programm, player), "rank 3 triples the wheat");
        }
    }

    private static CharacterTreePurchasePolicy.Code buyNext(ServerPlayer player, String node) {
        // The tree view is read anew before each purchase, so the rank and revision reflect the
        // previous purchase.
        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        long revision = tree.ledger().revision();
        // The request carries the catalog id and version, the node, the rank already held and the
        // current ledger revision in both revision fields; only the result code is returned.
        return CharacterProgressionOwner.purchaseTree(player, new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID,
                SkillTreeCatalog.VERSION, node, tree.rank(node), revision, revision)).code();
    }

    /** The wheat table rolls one wheat for the player's break; the block is already gone from the level. */
    private static int wheat(Programm programm, ServerPlayer player) {
        // Rolls as if ripe wheat at POS were broken by the player with the held item.
        return rolled(programm, "blocks/wheat", new ItemStack(Items.WHEAT), Map.of(
                LootContextParams.BLOCK_STATE, RIPE, LootContextParams.THIS_ENTITY, player,
                LootContextParams.TOOL, player.getMainHandItem(), LootContextParams.ORIGIN, Vec3.atCenterOf(POS)));
    }

    /** Hands the produce the table rolled to the loot hook; returns how much of it there is then. */
    private static int rolled(Programm programm, String table, ItemStack produce, Map<ContextKey<?>, Object> params) {
        var id = Identifier.withDefaultNamespace(table);
        // A fixed seed of 1 and luck 0 make the context's random rolls repeat from run to run.
        var context = new LootContext(programm.level, RandomSource.create(1L), 0.0F, id, params);
        // The list starts as one copy of the produce, standing in for what the table rolled; the
        // copy leaves the caller's stack untouched while the hook edits the list.
        List<ItemStack> drops = new ArrayList<>(List.of(produce.copy()));
        // MODIFY_DROPS is fired directly with an empty table under the given id, and the listeners
        // edit drops in place.
        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(Holder.direct(new LootTable(id)), context, drops);
        // Only stacks of the produce's item are summed; any other items in the list are ignored.
        return drops.stream().filter(stack -> stack.is(produce.getItem())).mapToInt(ItemStack::getCount).sum();
    }
}
