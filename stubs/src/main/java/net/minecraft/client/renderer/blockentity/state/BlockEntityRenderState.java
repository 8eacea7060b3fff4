// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** What a block entity renderer extracted for one frame. */
public class BlockEntityRenderState {
    public @Nullable BlockPos blockPos;
    public @Nullable BlockState blockState;
    public @Nullable BlockEntityType<?> blockEntityType;
    public int lightCoords;
    public ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress;
}
