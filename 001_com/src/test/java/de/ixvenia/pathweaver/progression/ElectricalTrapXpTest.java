/*
 * Passes confirmed electrical-trap kills to ElectricalTrapXpService.confirmed and reads the trap
 * owner's lifetime XP through CharacterProgressionApi. The first test shows that a repeated kill
 * of one victim pays only once. The second buys workshop_method through QuietPresenceTest.learn
 * and measures only the XP added after that.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ElectricalTrapKillApi;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

class ElectricalTrapXpTest {
    @Test
    void aTrapKillEarnsItsOwnerAQuarterOfTheKillXpOnce() {
        var programm = new Programm();
        var owner = programm.beitreten("trapper");
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        var source = programm.level.damageSources().generic();

        // b7_core hands each confirmed trap kill over once; a second kill of the same victim earns nothing.
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));
        // Same victim, new Kill object. The total stays at 2, which is a quarter of a zombie's 10
        // kill XP (2.5) and comes to 2.
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));

        assertEquals(2L, CharacterProgressionApi.snapshot(owner.getUUID()).orElseThrow().lifetimeXp());
    }

    @Test
    void theWorkshopRankRaisesTheShareAndAKillAlreadyCreditedGivesNothing() {
        var programm = new Programm();
        var owner = programm.beitreten("engineer");
        QuietPresenceTest.learn(owner, "craft_attribute", "workshop_method");
        // before already holds the XP that learn awarded to reach level 3, so only the trap XP is
        // compared.
        long before = CharacterProgressionApi.snapshot(owner.getUUID()).orElseThrow().lifetimeXp();
        var source = programm.level.damageSources().generic();

        var credited = new Zombie(EntityTypes.ZOMBIE, programm.level);
        var kill = new ElectricalTrapKillApi.Kill(owner, credited, source);
        // consume marks this kill as already credited, and confirmed then adds nothing for it.
        kill.consume();
        ElectricalTrapXpService.confirmed(credited, source, kill);
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        // The fresh kill pays 4 with the workshop rank, against 2 without it, and that is the
        // whole gain over before.
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));

        assertEquals(before + 4L, CharacterProgressionApi.snapshot(owner.getUUID()).orElseThrow().lifetimeXp());
    }
}
