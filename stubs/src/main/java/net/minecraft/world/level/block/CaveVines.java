// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Cave vines, which may carry glow berries. */
public interface CaveVines {
    /** Picks the berries of a vine that has them: they drop, and the vine is left without. */
    static InteractionResult use(Entity entity, BlockState state, Level level, BlockPos pos) {
        if (!state.getValue(BlockStateProperties.BERRIES)) return InteractionResult.PASS;
        if (level instanceof ServerLevel server) {
            Block.dropFromBlockInteractLootTable(server, Identifier.withDefaultNamespace("harvest/cave_vine"), state, pos, entity);
            server.playSound(null, pos, SoundEvents.CAVE_VINES_PICK_BERRIES, SoundSource.BLOCKS, 1.0F,
                    0.8F + server.getRandom().nextFloat() * 0.4F);
            server.setBlock(pos, state.setValue(BlockStateProperties.BERRIES, false), Block.UPDATE_CLIENTS);
        }
        return InteractionResult.SUCCESS;
    }
}
