package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.neoforge.common.ModConfigSpec;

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
}
