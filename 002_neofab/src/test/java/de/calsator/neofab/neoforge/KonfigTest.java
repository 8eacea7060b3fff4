package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.neoforge.common.ModConfigSpec;

import java.util.List;

import net.neoforged.bus.api.BusBuilder;

import org.junit.jupiter.api.Test;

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
        assertSame(zyklen, gehalten.getValues().get("motor.zyklen"));
        assertEquals(20, zyklen.get());
        zyklen.set(60);
        assertEquals(60, ((ModConfigSpec.IntValue) gehalten.getValues().get("motor.zyklen")).getAsInt());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void wertAusserhalbDerPruefungBleibtAussenUndEinPfadGiltNurEinmal() {
        var builder = new ModConfigSpec.Builder().push("motor");
        var zyklen = builder.defineInRange("zyklen", 20, 5, 200);
        var namen = builder.defineList("namen", List.of("a"), () -> "", e -> e instanceof String);
        assertThrows(IllegalArgumentException.class, () -> builder.define("zyklen", true));

        assertThrows(IllegalArgumentException.class, () -> zyklen.set(201));
        assertThrows(IllegalArgumentException.class, () -> ((ModConfigSpec.ConfigValue) namen).set(List.of(3)));
        assertEquals(20, zyklen.get());
        assertEquals(List.of("a"), namen.get());
    }
}
