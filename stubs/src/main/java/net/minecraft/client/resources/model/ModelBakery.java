// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.item.ClientItem;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBakery {
    /** The models for blocks and items that missing ones fall back to. */
    public record MissingModels(BlockStateModel block, ItemModel item) {
    }

    /** What one bake produced. */
    public record BakingResult(MissingModels missingModels, Map<BlockState, BlockStateModel> blockStateModels,
            Map<Identifier, ItemModel> itemStackModels, Map<Identifier, ClientItem.Properties> itemProperties) {
    }
}
