/*
 * Mod bus event posted once at client start for particle providers; the mods of this program
 * register none through it.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
}
