/*
 * Checks the quiet_presence rank. While the player sneaks, sneaking speed carries the modifier
 * QuietPresenceEffects.SNEAK and the player's visibility to a zombie drops. Standing up removes
 * both. The second test gets the crouch from a left-shift press on the client instead of
 * setShiftKeyDown. learn is shared with the other progression tests to give a character level 3
 * and buy tree nodes.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;

import de.calsator.neofab.Tasten262;

import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

public class QuietPresenceTest {
    @Test
    void aSneakingPlayerWithTheRankSneaksFasterAndIsSeenLessInTheDark() {
        var programm = new Programm();
        // Midnight: the open sky gives light 4.
        programm.level.setDayTime(18_000L);
        var player = programm.beitreten("sneaker");
        // learn buys the nodes in the order given, movement_attribute first.
        learn(player, "movement_attribute", "quiet_presence");
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);

        // The player's tick makes it crouch; the next tick's start finds it crouching.
        player.setShiftKeyDown(true);
        programm.ticks(2);
        // The rank adds 0.06 to sneaking speed, and at light 4 the visibility falls to 0.94.
        assertEquals(0.06D, player.getAttribute(Attributes.SNEAKING_SPEED).getModifier(QuietPresenceEffects.SNEAK).amount(), 1e-9);
        // NeoFab's LebenKleinMixin posts LivingVisibilityEvent from getVisibilityPercent.
        assertEquals(0.94D, player.getVisibilityPercent(zombie), 1e-9);

        // Standing up ends both.
        player.setShiftKeyDown(false);
        // One tick after standing up is enough to drop the modifier.
        programm.ticks(1);
        assertNull(player.getAttribute(Attributes.SNEAKING_SPEED).getModifier(QuietPresenceEffects.SNEAK));
        // Visibility back at 1.0 shows that the reduction applies only while crouching.
        assertEquals(1.0D, player.getVisibilityPercent(zombie), 1e-9);
    }

    @Test
    void theSneakKeyHeldOnTheClientMakesTheServersPlayerSneakFaster() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("creeper");
        learn(player, "movement_attribute", "quiet_presence");
        // Closing any open screen lets the key press reach the game's key handling.
        client.setScreen(null);
        // Left shift, as the host reports it: its key code and its scancode.
        var shift = new KeyEvent(GLFW.GLFW_KEY_LEFT_SHIFT, Tasten262.sdl(GLFW.GLFW_KEY_LEFT_SHIFT), 0);

        // Press, then one client tick to send the input, then two server ticks, as in the first
        // test.
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, shift);
        client.tick();
        programm.ticks(2);
        assertEquals(0.06D, player.getAttribute(Attributes.SNEAKING_SPEED).getModifier(QuietPresenceEffects.SNEAK).amount(), 1e-9);

        // Releasing the key and ticking lets the client report it as up again.
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, shift);
        client.tick();
    }

    /** Levels the character to 3 and buys one rank of each node in order. */
    public static void learn(ServerPlayer player, String... nodes) {
        // The XP to reach level 3 gives 2 level points, enough for two node ranks.
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);
        // After the award above, the revision is 1, and each committed purchase raises it by one.
        // Both revisions in each Request carry it, so any purchase that does not commit fails the
        // assertion and stops the loop.
        long revision = 1L;
        for (String node : nodes) {
            assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                    new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, 0,
                            revision, revision)).code());
            revision++;
        }
    }
}
