package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class HealthEffectsTest {
    /** The server's ticks also give the client's player the raised maximum health, which b7_survival's HUD reads. */
    @Test
    void theSurvivalAttributeRaisesMaxHealthAndTheMaxStaminaB7SurvivalReads() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("hardy");
        QuietPresenceTest.learn(player, "survival_attribute");

        // The first tick's end raises the maximum health; the second tick's player tick sends it to the client.
        programm.ticks(2);

        assertEquals(1.0D, player.getAttribute(Attributes.MAX_HEALTH).getModifier(CharacterHealthEffects.HEALTH).amount());
        assertEquals(21.0F, client.player.getMaxHealth());
        assertEquals(105.0F, CharacterProgressionApi.vitalsSnapshot(programm.server, player.getUUID()).orElseThrow().maxStamina());
        programm.verlassen(player);
    }
}
