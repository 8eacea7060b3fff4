package de.calsator.neofab.probe;

import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;

import net.neoforged.bus.api.IEventBus;

/** Eine Mod, wie NeoFab sie beim Start findet und konstruiert. */
@Mod("probe")
public final class ProbeMod {
    public static IEventBus modBus;
    public static ModContainer container;

    public ProbeMod(IEventBus modBus, ModContainer container) {
        ProbeMod.modBus = modBus;
        ProbeMod.container = container;
    }
}
