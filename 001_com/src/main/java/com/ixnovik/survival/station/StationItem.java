/*
 * Places a whole multi-cell station from one item use. It takes the facing from the player's view
 * and shifts the clicked position back by the rotated anchor to find the origin. It then checks
 * that every cell is inside the world and replaceable. On the server it writes every part state
 * before any neighbour update, plays a sound and uses up one item unless the player is in
 * creative.
 */
package com.ixnovik.survival.station;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public final class StationItem extends BlockItem {
    private final StationKind kind;

    public StationItem(StationBlock block, Item.Properties properties) {
        super(block, properties);
        this.kind = block.kind();
    }

    public StationKind kind() {
        return kind;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clickedPos = context.getClickedPos();
        // The station faces the placing player, which is the opposite of the player's horizontal
        // look.
        Direction facing = context.getHorizontalDirection().getOpposite();
        int[] anchor = kind.anchor();
        // With NORTH the anchor {1,0,0} rotates to (1,0,0), so the origin lies one block toward -x
        // from the clicked block.
        BlockPos origin = clickedPos.subtract(StationGeometry.cellOffset(facing, anchor[0], anchor[1], anchor[2]));
        StationBlock block = (StationBlock) getBlock();

        // Every cell is checked before anything is placed, so a failed placement leaves the world
        // unchanged.
        for (int part = 0; part < kind.partCount(); part++) {
            BlockPos position = block.cellPos(origin, facing, part);
            if (!level.isInWorldBounds(position) || !level.getBlockState(position).canBeReplaced(context)) {
                // The message is sent only on the server side, so it is not shown twice.
                if (player != null && !level.isClientSide()) {
                    player.sendOverlayMessage(Component.translatable(
                        "message.b7_survival.station.no_space",
                        StationKind.WIDTH,
                        StationKind.HEIGHT,
                        StationKind.DEPTH
                    ));
                }
                return InteractionResult.FAIL;
            }
        }
        // The client reports success after the same space check but changes no blocks.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        BlockState baseState = block.defaultBlockState()
            .setValue(StationBlock.FACING, facing)
            .setValue(StationBlock.LIT, false);
        for (int part = 0; part < kind.partCount(); part++) {
            // Flag 18 is 2|16: it sends the change to clients and skips neighbour shape updates.
            // All parts are written first, so the neighbour updates in the next loop see the
            // complete structure.
            level.setBlock(block.cellPos(origin, facing, part), baseState.setValue(StationBlock.PART, part), 18);
        }
        for (int part = 0; part < kind.partCount(); part++) {
            level.updateNeighborsAt(block.cellPos(origin, facing, part), block);
        }
        level.playSound(null, clickedPos, kind == StationKind.FORGE ? SoundEvents.STONE_PLACE : SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1F, 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, clickedPos);

        ItemStack stack = context.getItemInHand();
        // A null player always uses up the item.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }
}
