package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

public class QuietPresenceTest {
    @Test
    void aSneakingPlayerWithTheRankSneaksFasterAndIsSeenLessInTheDark() {
        var programm = new Programm();
        // Midnight: the open sky gives light 4.
        programm.level.setDayTime(18_000L);
        var player = programm.beitreten("sneaker");
        learn(player, "movement_attribute", "quiet_presence");
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);

        // The player's tick makes it crouch; the next tick's start finds it crouching.
        player.setShiftKeyDown(true);
        programm.ticks(2);
        assertEquals(0.06D, player.getAttribute(Attributes.SNEAKING_SPEED).getModifier(QuietPresenceEffects.SNEAK).amount(), 1e-9);
        // NeoFab's LebenKleinMixin posts LivingVisibilityEvent from getVisibilityPercent.
        assertEquals(0.94D, player.getVisibilityPercent(zombie), 1e-9);

        // Standing up ends both.
        player.setShiftKeyDown(false);
        programm.ticks(1);
        assertNull(player.getAttribute(Attributes.SNEAKING_SPEED).getModifier(QuietPresenceEffects.SNEAK));
        assertEquals(1.0D, player.getVisibilityPercent(zombie), 1e-9);
    }

    /** Levels the character to 3 and buys one rank of each node in order. */
    public static void learn(ServerPlayer player, String... nodes) {
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);
        long revision = 1L;
        for (String node : nodes) {
            assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                    new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, 0,
                            revision, revision)).code());
            revision++;
        }
    }
}
