/*
 * Mod bus event through which listeners hand render pipelines to one static list shared by every
 * instance.
 */
package de.calsator.neofab.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    /**
     * Nothing here clears it. Both register methods append to it, so the list does not record
     * which pipelines were optional.
     */
    public static final List<RenderPipeline> ALLE = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        ALLE.add(pipeline);
    }

    public void registerOptionalPipeline(RenderPipeline pipeline) {
        ALLE.add(pipeline);
    }

    public interface Registrar {
        void register(RenderPipeline pipeline, boolean optional);
    }
}
