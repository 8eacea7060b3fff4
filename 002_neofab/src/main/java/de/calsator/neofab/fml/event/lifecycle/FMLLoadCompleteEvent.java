package de.calsator.neofab.fml.event.lifecycle;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

/** Ladeereignis am Mod-Bus. Zum Schluss des Ladens, wenn alle Registrierungen und Einrichtungen gelaufen sind. */
public class FMLLoadCompleteEvent extends Event implements IModBusEvent {
    public FMLLoadCompleteEvent() {
    }
}
