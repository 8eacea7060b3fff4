/*
 * Checks the route_finding rank's effect on jumping and fall damage. On foot it raises the jump
 * and makes a four-block fall harmless. With flying set, the jump and the fall damage return to
 * their plain values.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import org.junit.jupiter.api.Test;

class RouteFindingTest {
    @Test
    void theRankRaisesTheJumpAndSoftensTheLandingButNotWhileFlying() {
        var programm = new Programm();
        var player = programm.beitreten("climber");
        QuietPresenceTest.learn(player, "movement_attribute", "route_finding");

        // One tick lets the rank's effects apply before the jump is measured.
        programm.ticks(1);
        // The rank's 3 percent on the jump strength lifts the jump.
        player.jumpFromGround();
        // 0.42 is the plain jump, raised by 3 percent to 0.4326.
        assertEquals(0.42D * 1.03D, player.getDeltaMovement().y, 1e-9);
        // NeoFab's LebenEreignisMixin posts LivingFallEvent from causeFallDamage: the rank's 3.5 blocks
        // at 0.95 leave a four-block fall harmless.
        assertFalse(player.causeFallDamage(4.0D, 1.0F, player.damageSources().generic()));
        // Health stays at the full 20.
        assertEquals(20.0F, player.getHealth());

        // With flying set and one more tick, the jump is back to 0.42, and the same four-block
        // fall deals 1 damage, taking health from 20 to 19.
        player.getAbilities().flying = true;
        programm.ticks(1);
        player.jumpFromGround();
        assertEquals(0.42D, player.getDeltaMovement().y, 1e-9);
        assertTrue(player.causeFallDamage(4.0D, 1.0F, player.damageSources().generic()));
        assertEquals(19.0F, player.getHealth());
    }
}
