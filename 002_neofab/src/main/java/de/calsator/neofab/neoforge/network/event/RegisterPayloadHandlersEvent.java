package de.calsator.neofab.neoforge.network.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.network.registration.PayloadRegistrar;

import net.neoforged.bus.api.Event;

/** Mods melden ihre Pakete und deren Handler an. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() {
    }

    /** Ein Registrar für Pakete unter dieser Version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
