// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/** A bush whose berries ripen through the ages 0 to 3; picked by hand past age 1, it drops them and goes back to 1. */
public class SweetBerryBushBlock extends Block {
    public SweetBerryBushBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.AGE_3);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(BlockStateProperties.AGE_3) <= 1) return super.useWithoutItem(state, level, pos, player, hit);
        if (level instanceof ServerLevel server) {
            dropFromBlockInteractLootTable(server, Identifier.withDefaultNamespace("harvest/sweet_berry_bush"), state, pos, player);
            server.setBlock(pos, state.setValue(BlockStateProperties.AGE_3, 1), UPDATE_CLIENTS);
        }
        return InteractionResult.SUCCESS;
    }
}
