/*
 * Mod bus event posted once at client start for fluid models; the mods of this program register
 * none through it.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.neoforged.bus.api.Event;

public class RegisterFluidModelsEvent extends Event implements IModBusEvent {
}
