/*
 * Mod bus events for colour handlers. ColorResolvers collects colour resolvers into the builder
 * NeoFabKlient hands it.
 */
package de.calsator.neofab.neoforge.client.event;

import com.google.common.collect.ImmutableList;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.minecraft.world.level.ColorResolver;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class ColorResolvers extends RegisterColorHandlersEvent {
        private final ImmutableList.Builder<ColorResolver> builder;

        public ColorResolvers(ImmutableList.Builder<ColorResolver> builder) {
            this.builder = builder;
        }

        public void register(ColorResolver resolver) {
            builder.add(resolver);
        }
    }
}
