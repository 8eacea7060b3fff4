// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.block;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The baked model of each block state, with the missing model for the rest. */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models;
    private final @Nullable BlockStateModel missingModel;

    public BlockStateModelSet(Map<BlockState, BlockStateModel> models, @Nullable BlockStateModel missingModel) {
        this.models = models;
        this.missingModel = missingModel;
    }

    public @Nullable BlockStateModel get(BlockState state) {
        return models.getOrDefault(state, missingModel);
    }

    public @Nullable BlockStateModel missingModel() {
        return missingModel;
    }
}
