package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Measured Needs spaces out the air a player uses under water (NeoFab's AtemMixin posts the air tick). */
class MeasuredBreathTest {
    @Test
    void atRankOneAPlayerUnderWaterUsesFiveAirInSevenTicks() {
        var programm = new Programm();
        var player = programm.beitreten("diver");
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);
        buy(player, "survival_attribute");
        buy(player, "measured_needs");
        programm.level.setBlock(BlockPos.containing(player.getEyePosition()), Blocks.WATER.defaultBlockState(), 3);

        programm.ticks(7);

        assertEquals(player.getMaxAirSupply() - 5, player.getAirSupply());
    }

    private static void buy(ServerPlayer player, String node) {
        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        long revision = tree.ledger().revision();
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node,
                        tree.rank(node), revision, revision)).code());
    }
}
