/*
 * Tests ModConfigSpec and ModConfig. push and pop build dotted paths, and defaults and set values
 * show through the spec that a ModContainer holds. Range and element checks reject bad values, and
 * a path may be defined only once. ModConfig loads a TOML file from a directory, writing defaults
 * when the file is absent, replacing rejected values with defaults and restoring defaults on
 * unload.
 */
package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.neoforge.common.ModConfigSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KonfigTest {
    @Test
    void wertZeigtVorgabeUndDannDenGesetztenStand() {
        var builder = new ModConfigSpec.Builder();
        builder.push("motor");
        var zyklen = builder.comment("Zyklen je Tank").defineInRange("zyklen", 20, 5, 200);
        builder.pop();
        var spec = builder.build();
        var container = new ModContainer("probe", BusBuilder.builder().build());
        container.registerConfig(ModConfig.Type.COMMON, spec);

        var gehalten = (ModConfigSpec) container.getConfigs().get(0).getSpec();
        // push("motor") followed by defineInRange("zyklen") gives the key "motor.zyklen", and the
        // spec returns the same value object the builder handed out.
        assertSame(zyklen, gehalten.getValues().get("motor.zyklen"));
        assertEquals(20, zyklen.get());
        zyklen.set(60);
        // The set made through the builder's handle shows through the spec's map, since both refer
        // to one object.
        assertEquals(60, ((ModConfigSpec.IntValue) gehalten.getValues().get("motor.zyklen")).getAsInt());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void wertAusserhalbDerPruefungBleibtAussenUndEinPfadGiltNurEinmal() {
        var builder = new ModConfigSpec.Builder().push("motor");
        var zyklen = builder.defineInRange("zyklen", 20, 5, 200);
        var namen = builder.defineList("namen", List.of("a"), () -> "", e -> e instanceof String);
        // Defining "zyklen" again under "motor" fails even with another type; the path alone
        // decides.
        assertThrows(IllegalArgumentException.class, () -> builder.define("zyklen", true));

        // 201 is one above the maximum of 200 and throws; as the check below shows, the value
        // keeps its default of 20.
        assertThrows(IllegalArgumentException.class, () -> zyklen.set(201));
        // The raw cast lets a list of Integer reach set, and the element check, which requires
        // String, rejects it.
        assertThrows(IllegalArgumentException.class, () -> ((ModConfigSpec.ConfigValue) namen).set(List.of(3)));
        assertEquals(20, zyklen.get());
        assertEquals(List.of("a"), namen.get());
    }

    @Test
    void dateiFehltWirdMitVorgabenGeschriebenUndEinAbgelehnterWertDurchDieVorgabeErsetzt(@TempDir Path ordner) throws Exception {
        var builder = new ModConfigSpec.Builder().push("motor");
        var zyklen = builder.comment("Zyklen je Tank").defineInRange("zyklen", 20, 5, 200);
        var takt = builder.defineInRange("takt", 0.5, 0.0, 1.0);
        var konfig = new ModConfig(ModConfig.Type.SERVER, builder.build(), "probe", "probe-server.toml");

        // The first load into the empty temp directory writes probe-server.toml with defaults,
        // with the comment as a # line.
        konfig.laden(ordner);
        String geschrieben = Files.readString(ordner.resolve("probe-server.toml"));
        assertTrue(geschrieben.contains("#Zyklen je Tank") && geschrieben.contains("zyklen = 20"), geschrieben);

        // 500 lies outside 5..200, so it is replaced by the default 20, which is also written back
        // to the file. takt = 1 lies inside 0.0..1.0 and reads as 1.0 even though the file gives
        // it as an integer.
        Files.writeString(ordner.resolve("probe-server.toml"), "[motor]\nzyklen = 500\ntakt = 1\n");
        konfig.laden(ordner);
        assertEquals(20, zyklen.get());
        assertEquals(1.0, takt.get());
        assertTrue(Files.readString(ordner.resolve("probe-server.toml")).contains("zyklen = 20"));

        Files.writeString(ordner.resolve("probe-server.toml"), "[motor]\nzyklen = 60\n");
        konfig.laden(ordner);
        assertEquals(60, zyklen.get());
        // After entladen, zyklen reads its default of 20 again, even though the file said 60.
        konfig.entladen();
        assertEquals(20, zyklen.get());
    }
}
