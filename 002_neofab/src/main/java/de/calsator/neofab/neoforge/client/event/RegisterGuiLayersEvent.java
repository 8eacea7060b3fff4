/*
 * Mod bus event through which mods add HUD layers above or below a vanilla layer (named by its
 * VanillaGuiLayers id) or above or below all of them. Each layer is attached to Fabric's HUD
 * element registry next to the matching Fabric element.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public void registerAboveAll(Identifier id, HudElement layer) {
        HudElementRegistry.addLast(id, layer);
    }

    public void registerBelowAll(Identifier id, HudElement layer) {
        HudElementRegistry.addFirst(id, layer);
    }

    /** Draws the layer right after the given vanilla (or already registered) layer. */
    public void registerAbove(Identifier other, Identifier id, HudElement layer) {
        HudElementRegistry.attachElementAfter(VanillaGuiLayers.fabric(other), id, layer);
    }

    /** Draws the layer right before the given vanilla (or already registered) layer. */
    public void registerBelow(Identifier other, Identifier id, HudElement layer) {
        HudElementRegistry.attachElementBefore(VanillaGuiLayers.fabric(other), id, layer);
    }
}
