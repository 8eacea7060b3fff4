/*
 * Mod bus event through which mods register the renderer of a picture-in-picture render state
 * class; the factories are kept in ALLE for the GUI renderer to build its renderers from.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;

public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    /** The renderer factory of every registered render state class. */
    public static final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> ALLE = new LinkedHashMap<>();

    public <S extends PictureInPictureRenderState> void register(Class<S> stateClass, Supplier<? extends PictureInPictureRenderer<S>> factory) {
        if (ALLE.putIfAbsent(stateClass, factory) != null) {
            throw new IllegalStateException("Renderer for " + stateClass.getName() + " is already registered");
        }
    }
}
