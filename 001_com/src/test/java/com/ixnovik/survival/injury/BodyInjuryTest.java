package com.ixnovik.survival.injury;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

/** A zombie's bare-handed hit that costs a player health is a body contact (BodyInjuryProducer, through the damage mixins). */
class BodyInjuryTest {
    @Test
    void aZombiesBareHandedHitOpensTheCriticalWindow() {
        var programm = new Programm();
        var player = programm.beitreten("bitten");
        programm.ticks(1); // the survival engine's first tick gives the player a survival state
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        programm.level.addFreshEntity(zombie);

        zombie.doHurtTarget(programm.level, player);

        // The first contact carries no risk yet: it misses and opens a 300-tick critical window.
        assertEquals(300, player.getData(ModAttachments.SURVIVAL_STATE).injury().criticalWindowTicks());
    }
}
