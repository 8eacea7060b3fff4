package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathMalusTest {
    @Test
    void deathUnderXpOnlyLeavesADebtThatLaterXpPaysOff(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("block7-world-settings.properties"), String.join("\n", "version=1",
                "xpPercent=100", "zombieDay=0", "zombieNight=2", "zombieFeral=2", "zombieBloodMoon=3", "deathPenalty=1"));
        TestWorld world = new TestWorld(folder);
        TestWorld.registerSurvivalState();
        CharacterTreeReleaseReadiness.set(CharacterTreeReleaseReadiness.Status.READY);
        TestWorld.Player player = world.join();

        B7Todesmalus.nachRespawn(new PlayerEvent.PlayerRespawnEvent(player, false));

        // Level 1: a quarter of the 250 XP to level 2 is owed.
        assertEquals(0L, B7Todesmalus.tilge(player, 40L));
        assertEquals(18L, B7Todesmalus.tilge(player, 40L));
        assertEquals(40L, B7Todesmalus.tilge(player, 40L));
    }
}
