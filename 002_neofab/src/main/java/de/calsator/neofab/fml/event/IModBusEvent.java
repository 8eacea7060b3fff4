package de.calsator.neofab.fml.event;

/** Kennzeichnet Ereignisse, die NeoFab beim Laden der Mods an den Mod-Bus schickt. */
public interface IModBusEvent {
}
