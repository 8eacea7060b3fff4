package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class RouteFindingTest {
    @Test
    void theRankRaisesTheJumpAndSoftensTheLandingButNotWhileFlying() {
        var programm = new Programm();
        var player = programm.beitreten("climber");
        QuietPresenceTest.learn(player, "movement_attribute", "route_finding");

        programm.ticks(1);
        assertEquals(0.03D, player.getAttribute(Attributes.JUMP_STRENGTH).getModifier(RouteFindingEffects.TREE_JUMP).amount(), 1e-9);
        // NeoFab's LebenEreignisMixin posts LivingFallEvent from causeFallDamage: the rank's 3.5 blocks
        // at 0.95 leave a four-block fall harmless.
        assertFalse(player.causeFallDamage(4.0D, 1.0F, player.damageSources().generic()));
        assertEquals(20.0F, player.getHealth());

        player.getAbilities().flying = true;
        programm.ticks(1);
        assertNull(player.getAttribute(Attributes.JUMP_STRENGTH).getModifier(RouteFindingEffects.TREE_JUMP));
        assertTrue(player.causeFallDamage(4.0D, 1.0F, player.damageSources().generic()));
        assertEquals(19.0F, player.getHealth());
    }
}
