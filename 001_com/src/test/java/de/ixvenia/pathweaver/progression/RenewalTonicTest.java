/*
 * Uses a character from buyer, at level 2 with one rank of combat_attribute, and checks what the
 * renewal tonic does to the tree. Drunk through aufbrauchen, the tonic resets that rank, gives
 * back the level point and uses one of two tonics. A client right click whose use key is up on the
 * next tick changes nothing, even after DRINK_TICKS server ticks.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientInputTest;
import com.ixnovik.survival.client.ClientStart;

import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.registry.ModItems;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RenewalTonicTest {
    @Test
    void drinkingTheTonicRefundsTheBoughtTreeAndUsesOneTonic() {
        var programm = new Programm();
        var player = buyer(programm);

        // A stack of two lets the test see exactly one tonic used rather than the stack emptied.
        ItemStack tonics = new ItemStack(ModItems.RENEWAL_TONIC.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, tonics);
        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        // After drinking, the rank is 0 and the one point spent on it can be spent again.
        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        assertEquals(0, tree.rank("combat_attribute"));
        assertEquals(1, tree.ledger().availableLevelPoints());
        assertEquals(1, tonics.getCount());
    }

    /** The client's use click, and on its next tick the use key is up: the tonic let go early refunds nothing. */
    @Test
    void aTonicLetGoBeforeItIsDrunkKeepsTheTreeAndTheTonic() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = buyer(programm);
        ItemStack tonics = new ItemStack(ModItems.RENEWAL_TONIC.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, tonics);
        // The client needs its own copy in hand for the click to start a use there. The server's
        // stack is the one counted afterwards.
        client.player.setItemInHand(InteractionHand.MAIN_HAND, tonics.copy());

        ClientInputTest.click(client, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        client.tick();
        // DRINK_TICKS server ticks pass, yet the rank stays at 1 and both tonics remain, because
        // the use key was already up.
        programm.ticks(RenewalTonicItem.DRINK_TICKS);

        assertEquals(1, CharacterProgressionOwner.treeView(player).orElseThrow().rank("combat_attribute"));
        assertEquals(2, tonics.getCount());
    }

    /** A player at level 2 who bought a rank of the tree. */
    private static ServerPlayer buyer(Programm programm) {
        var player = programm.beitreten("drinker");
        // The XP to reach level 2 gives one level point, which the combat_attribute purchase at
        // revision 1 spends.
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(2), 0L);
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION,
                        "combat_attribute", 0, 1L, 1L)).code());
        return player;
    }
}
