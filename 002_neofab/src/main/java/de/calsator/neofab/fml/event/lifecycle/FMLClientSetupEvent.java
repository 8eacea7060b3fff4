package de.calsator.neofab.fml.event.lifecycle;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

/** Ladeereignis am Mod-Bus. Nach allen Klient-Registrierungen: Einrichtung der Klientenseite. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
    public FMLClientSetupEvent() {
    }
}
