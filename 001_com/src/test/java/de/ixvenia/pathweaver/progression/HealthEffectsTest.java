package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class HealthEffectsTest {
    @Test
    void theSurvivalAttributeRaisesMaxHealthAndTheMaxStaminaB7SurvivalReads() {
        var programm = new Programm();
        var player = programm.beitreten("hardy");
        QuietPresenceTest.learn(player, "survival_attribute");

        programm.ticks(1);

        assertEquals(1.0D, player.getAttribute(Attributes.MAX_HEALTH).getModifier(CharacterHealthEffects.HEALTH).amount());
        assertEquals(105.0F, CharacterProgressionApi.vitalsSnapshot(programm.server, player.getUUID()).orElseThrow().maxStamina());
    }
}
