package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** The survival HUD's figures for given vitals (gauges, pending healing, the sprint lock) and the server's vitals it shows. */
class SurvivalHudTest {
    @Test
    void figuresForGivenVitals() {
        // 12 of 48 water is a quarter: 6 of the gauge's 22 pixels.
        assertEquals(25, DtcSurvivalHud.percent(12F, 48F));
        assertEquals(6, DtcSurvivalHud.gaugePixels(22, 25));
        // 15 of 20 health with 10 in reserve: 5 are pending, drawn on the 28 pixels the 112-pixel bar has left.
        float pending = DtcSurvivalHud.pendingHealing(15F, 10F, 20F);
        assertEquals(5F, pending);
        assertEquals(28, DtcSurvivalHud.pendingPixels(112, 84, 0.75F, pending, 20F));
        // Six food points lock sprinting, unless the player may fly.
        assertTrue(DtcSurvivalHud.sprintLocked(6, false));
        assertFalse(DtcSurvivalHud.sprintLocked(6, true));
    }

    /** The HUD reads the client's player: the server's ticks give it the health and food, its effects the strip's rows. */
    @Test
    void theHudShowsTheServerPlayersHealthFoodAndEffects() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("vitals");
        player.hurtServer(player.level(), player.damageSources().generic(), 6.0F);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 600));
        programm.ticks(40);

        assertEquals(player.getHealth(), client.player.getHealth());
        assertTrue(client.player.getHealth() < client.player.getMaxHealth());
        assertEquals(player.getFoodData().getFoodLevel(), client.player.getFoodData().getFoodLevel());
        var graphics = new GuiGraphicsExtractor(client, new GuiRenderState(), 320, 240);
        DtcSurvivalHud.render(graphics);
        assertTrue(DtcEffectStrip.shownLastFrame(), "the strip shows the server's Speed");
        player.removeEffect(MobEffects.SPEED);
        DtcSurvivalHud.render(graphics);
        assertFalse(DtcEffectStrip.shownLastFrame());
        programm.verlassen(player);
    }
}
