package de.ixvenia.pathweaver.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class ProgressionGameTestsTest {
    /** b7_skills' own game test of a purchase, run as the game's runner would: its mock player buys through the player list. */
    @Test
    void theServerAuthoritativeUpgradeGameTestPasses() {
        var programm = new Programm();
        var helper = new GameTestHelper(programm.level, BlockPos.ZERO);

        BuiltInRegistries.TEST_FUNCTION.getValue(Identifier.fromNamespaceAndPath("b7_skills", "server_authoritative_upgrade")).accept(helper);

        assertTrue(helper.hasSucceeded());
    }

    /** Its jump test: the maxed Highbound's jump strength lifts the mock player over a three-block wall by tick 60. */
    @Test
    void theHighboundPeakGameTestPasses() {
        var programm = new Programm();
        var helper = new GameTestHelper(programm.level, BlockPos.ZERO);

        BuiltInRegistries.TEST_FUNCTION.getValue(Identifier.fromNamespaceAndPath("b7_skills", "highbound_peak")).accept(helper);
        while (helper.getTick() < 60) helper.tick();

        assertTrue(helper.hasSucceeded());
    }

    /** Its two-player test in a client whose player has left: what the server sends its mock players goes through their
     *  own connections, none of it to this client. */
    @Test
    void theTwoPlayerIsolationGameTestPassesWithNoClientPlayer() {
        ClientStart.client();
        var programm = new Programm();
        programm.verlassen(programm.beitreten("Client"));
        var helper = new GameTestHelper(programm.level, BlockPos.ZERO);

        BuiltInRegistries.TEST_FUNCTION.getValue(Identifier.fromNamespaceAndPath("b7_skills", "two_player_isolation")).accept(helper);

        assertTrue(helper.hasSucceeded());
    }
}
