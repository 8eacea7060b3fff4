// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Sets the block's default state at the clicked position, plays its place sound and uses one of the stack. */
    public InteractionResult place(BlockPlaceContext context) {
        BlockPlaceContext placeContext = updatePlacementContext(context);
        if (placeContext == null) return InteractionResult.FAIL;
        // Always the block's default state, unlike the game, which asks the block for its
        // placement state and fails when the spot cannot be placed in or the state cannot survive
        // there.
        BlockState state = block.defaultBlockState();
        BlockPos pos = placeContext.getClickedPos();
        Level level = placeContext.getLevel();
        Player player = placeContext.getPlayer();
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        SoundType sound = state.getSoundType();
        level.playSound(player, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        placeContext.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS;
    }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }
}
