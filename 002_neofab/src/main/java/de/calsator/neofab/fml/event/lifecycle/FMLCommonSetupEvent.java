package de.calsator.neofab.fml.event.lifecycle;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

/** Ladeereignis am Mod-Bus. Nach der Registrierung: gemeinsame Einrichtung beider Seiten. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    public FMLCommonSetupEvent() {
    }
}
