package com.ixnovik.survival.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

/** A melee blow through Player.attack as NeoFab and PlayerBrawlingDamageMixin shape it: the attack
 *  event takes the swing's stamina, the hit takes the zombie's health. */
class BrawlingAttackTest {
    @Test
    void aBareHandedBlowCostsStaminaAndHurtsTheZombie() {
        var programm = new Programm();
        var player = programm.beitreten("brawler");
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        programm.level.addFreshEntity(zombie);
        programm.ticks(1);

        player.attack(zombie);

        assertTrue(player.getData(ModAttachments.SURVIVAL_STATE).stamina() < 100.0F);
        // The game's base attack damage, 2.
        assertEquals(18.0F, zombie.getHealth());
    }
}
