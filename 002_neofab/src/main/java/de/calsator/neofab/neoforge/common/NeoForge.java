package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.Bus;

import net.neoforged.bus.api.IEventBus;

/** Der Spiel-Bus: alle Spielereignisse laufen über NeoFabs globalen Bus. */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = Bus.GLOBAL;

    private NeoForge() {
    }
}
