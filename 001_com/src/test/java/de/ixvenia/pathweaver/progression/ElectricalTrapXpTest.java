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
        EntityType<Zombie> type = new EntityType<>("zombie", Zombie::new, 0.6F, 1.95F);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.parse("minecraft:zombie"), type);
        var zombie = new Zombie(type, programm.level);
        var source = programm.level.damageSources().generic();

        // b7_core hands each confirmed trap kill over once; a second kill of the same victim earns nothing.
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));
        ElectricalTrapXpService.confirmed(zombie, source, new ElectricalTrapKillApi.Kill(owner, zombie, source));

        assertEquals(2L, CharacterProgressionApi.snapshot(owner.getUUID()).orElseThrow().lifetimeXp());
    }
}
