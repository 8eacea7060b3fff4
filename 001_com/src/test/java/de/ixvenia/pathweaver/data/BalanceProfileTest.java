/*
 * Posts a client data-gather event into a temporary folder and runs every registered provider
 * without a cache. It then reads the written balance profile JSON and checks that the first skill
 * entry is roadstep with ten upgrade costs, the first being 30.
 */
package de.ixvenia.pathweaver.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.ixnovik.survival.Programm;

import de.calsator.neofab.neoforge.data.event.GatherDataEvent;
import de.ixvenia.pathweaver.progression.Skill;

import java.nio.file.Files;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.PackOutput;

import org.junit.jupiter.api.Test;

class BalanceProfileTest {
    @Test
    void theDataRunWritesEachSkillsUpgradeCostsPerLevel() throws Exception {
        // Programm is constructed before the static post; the instance itself is not used.
        new Programm();
        var folder = Files.createTempDirectory("b7-daten");
        var event = Programm.post(new GatherDataEvent.Client(new PackOutput(folder)));

        // join waits on each provider, so the file exists before it is read.
        for (var provider : event.getProviders()) provider.run(CachedOutput.NO_CACHE).join();

        var profile = JsonParser.parseString(Files.readString(folder.resolve("data/b7_skills/pathweaver/balance_profile.json")))
                .getAsJsonObject();
        var roadstep = profile.getAsJsonArray("skills").get(0).getAsJsonObject();
        assertEquals(Skill.ROADSTEP.id(), roadstep.get("id").getAsString());
        assertEquals(10, roadstep.getAsJsonArray("upgrade_costs").size());
        assertEquals(30, roadstep.getAsJsonArray("upgrade_costs").get(0).getAsInt());
    }
}
