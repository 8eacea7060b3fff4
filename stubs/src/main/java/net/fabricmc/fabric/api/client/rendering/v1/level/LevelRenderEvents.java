// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Phases of rendering the level for one frame. */
public final class LevelRenderEvents {
    private LevelRenderEvents() {
    }

    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class,
            callbacks -> context -> { for (var c : callbacks) c.collectSubmits(context); });

    /** What the submits of this frame go to. */
    public interface Context {
        LevelRenderer levelRenderer();

        LevelRenderState levelState();

        PoseStack poseStack();

        SubmitNodeCollector submitNodeCollector();
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(Context context);
    }
}
