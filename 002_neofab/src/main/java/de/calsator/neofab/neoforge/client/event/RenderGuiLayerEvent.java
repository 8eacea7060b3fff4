/*
 * Posted by NeoFabKlient around one vanilla HUD layer, named by its NeoForge layer id
 * (VanillaGuiLayers). Cancelling Pre skips the layer and its Post for that frame.
 */
package de.calsator.neofab.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Both phases share name, graphics and delta tracker through this abstract base; only Pre
 * implements ICancellableEvent.
 */
public abstract class RenderGuiLayerEvent extends Event {
    /**
     * The same event classes serve every layer the poster wraps, so a listener compares this id
     * with a VanillaGuiLayers constant to act on one layer only.
     */
    private final Identifier name;
    private final GuiGraphicsExtractor guiGraphics;
    /**
     * A DeltaTracker, not a float, despite the name.
     */
    private final DeltaTracker partialTick;

    protected RenderGuiLayerEvent(Identifier name, GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
        this.name = name;
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public Identifier getName() {
        return name;
    }

    public GuiGraphicsExtractor getGuiGraphics() {
        return guiGraphics;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    /**
     * Cancelling is the only thing Pre adds.
     */
    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(Identifier name, GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
            super(name, guiGraphics, partialTick);
        }
    }

    /**
     * Not cancellable; it comes after the layer, so drawing here lands above that layer's output.
     */
    public static class Post extends RenderGuiLayerEvent {
        public Post(Identifier name, GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
            super(name, guiGraphics, partialTick);
        }
    }
}
