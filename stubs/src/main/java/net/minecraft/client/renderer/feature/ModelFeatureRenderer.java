// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    /** The break progress drawn over a block model. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
