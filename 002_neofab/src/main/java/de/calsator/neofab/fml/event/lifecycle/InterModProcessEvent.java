package de.calsator.neofab.fml.event.lifecycle;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

/** Ladeereignis am Mod-Bus. Mods lesen jetzt die an sie geschickten Nachrichten ({@link de.calsator.neofab.fml.InterModComms#getMessages}). */
public class InterModProcessEvent extends Event implements IModBusEvent {
    public InterModProcessEvent() {
    }
}
