package de.calsator.neofab.fml.event.lifecycle;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

/** Ladeereignis am Mod-Bus. Nachdem alle Mods konstruiert sind. */
public class FMLConstructModEvent extends Event implements IModBusEvent {
    public FMLConstructModEvent() {
    }
}
