// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Phases of extracting the level's render state for one frame. */
public final class LevelExtractionEvents {
    private LevelExtractionEvents() {
    }

    public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(EndExtraction.class,
            callbacks -> context -> { for (var c : callbacks) c.endExtraction(context); });

    /** What the extraction works on this frame. */
    public interface Context {
        LevelRenderer levelRenderer();

        LevelRenderState levelState();

        ClientLevel level();

        Camera camera();

        DeltaTracker deltaTracker();
    }

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(Context context);
    }
}
