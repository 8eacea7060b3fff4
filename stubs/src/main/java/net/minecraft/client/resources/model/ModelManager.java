// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.BlockStateModelSet;

/** The baked models of the client. */
public class ModelManager {
    private BlockStateModelSet blockStateModelSet = new BlockStateModelSet(Map.of(), null);

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public void setBlockStateModelSet(BlockStateModelSet blockStateModelSet) {
        this.blockStateModelSet = blockStateModelSet;
    }
}
