/*
 * Mod bus event through which mods tie a tooltip component class to the client component that
 * draws it. NeoFabKlient hooks erzeugen into Fabric's tooltip component callback, so every
 * tooltip image of a registered class is drawn by its factory.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;

public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
    /** The factory of every registered tooltip component class. */
    public static final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> ALLE =
            new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (ALLE.putIfAbsent(type, component -> factory.apply((T) component)) != null) {
            throw new IllegalArgumentException("Factory for " + type.getName() + " is already registered");
        }
    }

    /** The client component for a tooltip component of a registered class, else null (Fabric then asks others). */
    public static ClientTooltipComponent erzeugen(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory = ALLE.get(component.getClass());
        return factory == null ? null : factory.apply(component);
    }
}
