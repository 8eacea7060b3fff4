// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** Turns a tooltip image component into its client component; the first callback that answers wins. */
@FunctionalInterface
public interface ClientTooltipComponentCallback {
    Event<ClientTooltipComponentCallback> EVENT = EventFactory.createArrayBacked(ClientTooltipComponentCallback.class,
            callbacks -> data -> {
                for (var c : callbacks) {
                    ClientTooltipComponent component = c.getComponent(data);
                    if (component != null) return component;
                }
                return null;
            });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
