package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnovik.survival.Programm;

import de.calsator.neofab.neoforge.event.entity.living.LivingFallEvent;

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
        var fall = Programm.post(new LivingFallEvent(player, 4.0D, 1.0F));
        assertEquals(3.5D, fall.getDistance(), 1e-9);
        assertEquals(0.95F, fall.getDamageMultiplier(), 1e-6F);

        player.getAbilities().flying = true;
        programm.ticks(1);
        assertNull(player.getAttribute(Attributes.JUMP_STRENGTH).getModifier(RouteFindingEffects.TREE_JUMP));
        assertEquals(4.0D, Programm.post(new LivingFallEvent(player, 4.0D, 1.0F)).getDistance(), 1e-9);
    }
}
