// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderPipelines {
    public static final RenderPipeline GUI = RenderPipeline.builder().build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().build();

    private RenderPipelines() {
    }
}
