package com.ixnovik.survival.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class HeavyAttackTest {
    @Test
    void aHeavyAttackRequestWindsUpAFistStrikeThatLocksNormalSwingsUntilTheTicksCarryItThroughItsCooldown() {
        var programm = new Programm();
        var player = programm.beitreten("brawler");
        assertFalse(HeavyAttackService.swingLocked(player));

        ServerPlayNetworking.receive(player, new HeavyAttackRequestPayload());
        programm.ticks(1);

        assertTrue(HeavyAttackService.swingLocked(player));
        programm.ticks(80);
        assertFalse(HeavyAttackService.swingLocked(player));
    }
}
