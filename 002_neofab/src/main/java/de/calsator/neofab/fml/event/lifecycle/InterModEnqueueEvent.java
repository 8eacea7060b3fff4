package de.calsator.neofab.fml.event.lifecycle;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

/** Ladeereignis am Mod-Bus. Mods schicken einander jetzt Nachrichten ({@link de.calsator.neofab.fml.InterModComms#sendTo}). */
public class InterModEnqueueEvent extends Event implements IModBusEvent {
    public InterModEnqueueEvent() {
    }
}
