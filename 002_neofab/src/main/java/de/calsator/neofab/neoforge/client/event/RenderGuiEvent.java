/*
 * Posted by NeoFabKlient before (Pre) and after (Post) all HUD elements of a frame, with the
 * frame's graphics and delta tracker.
 */
package de.calsator.neofab.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.bus.api.Event;

/**
 * Abstract so listeners subscribe to Pre or Post; both subclasses only forward their arguments, so
 * they carry the same data and differ only in type.
 */
public abstract class RenderGuiEvent extends Event {
    private final GuiGraphicsExtractor guiGraphics;
    /**
     * Holds the whole DeltaTracker despite its name; listeners ask it for the partial tick.
     */
    private final DeltaTracker partialTick;

    protected RenderGuiEvent(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public GuiGraphicsExtractor getGuiGraphics() {
        return guiGraphics;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    /**
     * Not cancellable, unlike the layer Pre event: a listener can add drawing but cannot stop the
     * HUD.
     */
    public static class Pre extends RenderGuiEvent {
        public Pre(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
            super(guiGraphics, partialTick);
        }
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
            super(guiGraphics, partialTick);
        }
    }
}
