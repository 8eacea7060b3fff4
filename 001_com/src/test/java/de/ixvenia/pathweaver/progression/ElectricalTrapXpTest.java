package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ElectricalTrapKillApi;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

class ElectricalTrapXpTest {
    @Test
    void aTrapKillEarnsItsOwnerAQuarterOfTheKillXpOnce() {
        var programm = new Programm();
        var owner = programm.beitreten("trapper");
        var zombie = new Zombie(zombie(), programm.level);
        var source = programm.level.damageSources().generic();

        // b7_core hands each confirmed trap kill over once; a second kill of the same victim earns nothing.
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));

        assertEquals(2L, CharacterProgressionApi.snapshot(owner.getUUID()).orElseThrow().lifetimeXp());
    }

    @Test
    void theWorkshopRankRaisesTheShareAndAKillAlreadyCreditedGivesNothing() {
        var programm = new Programm();
        var owner = programm.beitreten("engineer");
        QuietPresenceTest.learn(owner, "craft_attribute", "workshop_method");
        long before = CharacterProgressionApi.snapshot(owner.getUUID()).orElseThrow().lifetimeXp();
        var source = programm.level.damageSources().generic();

        var credited = new Zombie(zombie(), programm.level);
        var kill = new ElectricalTrapKillApi.Kill(owner, credited, source);
        kill.consume();
        ElectricalTrapXpService.confirmed(credited, source, kill);
        var zombie = new Zombie(zombie(), programm.level);
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));

        assertEquals(before + 4L, CharacterProgressionApi.snapshot(owner.getUUID()).orElseThrow().lifetimeXp());
    }

    /** The zombie's type as the game registers it; kill XP is priced by its registry id. */
    @SuppressWarnings("unchecked")
    static EntityType<Zombie> zombie() {
        var id = Identifier.parse("minecraft:zombie");
        var type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        return type != null ? (EntityType<Zombie>) type
                : Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>("zombie", Zombie::new, 0.6F, 1.95F));
    }
}
