/*
 * Holds one publication item in a thin, invisible block that sits on a sturdy top face and turns
 * to air when that support goes. On the server, using the block with an empty hand reads the
 * stored stack through publicationView and first checks that the inventory has room. It then takes
 * the stack with claim and adds it to the inventory. If the add fails it puts the stack back with
 * restore; if it succeeds the block is removed and a pickup sound plays.
 */
package com.ixnovik.survival.block;

import com.ixnovik.survival.block.entity.PlacedPublicationBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class PlacedPublicationBlock extends BaseEntityBlock {
    /**
     * Builds the block from its properties alone; codec() returns this instance.
     */
    public static final MapCodec<PlacedPublicationBlock> CODEC = simpleCodec(PlacedPublicationBlock::new);
    /**
     * Box coordinates are in sixteenths of a block, so the shape covers 14 by 14 pixels, inset one
     * pixel on each side, and is 1.5 pixels tall.
     */
    private static final VoxelShape OUTLINE = Block.box(1, 0, 1, 15, 1.5, 15);

    public PlacedPublicationBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block model is never drawn for any state.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block survives only while the block directly below has a sturdy upward face.
        BlockPos support = pos.below();
        return level.getBlockState(support).isFaceSturdy(level, support, Direction.UP);
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess scheduledTickAccess,
            BlockPos pos,
            Direction direction,
            BlockPos neighborPos,
            BlockState neighborState,
            RandomSource random
    ) {
        // Only a change coming from below can break the block. A neighbour change on any other
        // side goes to the default handling and keeps the block.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, scheduledTickAccess, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client this returns SUCCESS without touching the item. On the server it returns
        // PASS when the entity at this position is not a publication entity.
        if (!(level instanceof ServerLevel serverLevel)
                || !(level.getBlockEntity(pos) instanceof PlacedPublicationBlockEntity publication)) {
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        ItemStack preview = publication.publicationView();
        // An empty entity means there is nothing to hand over, so the click passes.
        if (preview.isEmpty()) {
            return InteractionResult.PASS;
        }
        // The space check runs before claim, so a full inventory leaves the item stored and the
        // block in place.
        if (!canAccept(player.getInventory(), preview)) {
            player.sendOverlayMessage(Component.translatable("message.b7_survival.publication.inventory_full"));
            return InteractionResult.FAIL;
        }
        ItemStack claimed = publication.claim();
        // claim returns EMPTY if the entity was already emptied between the view and this call.
        if (claimed.isEmpty()) {
            return InteractionResult.PASS;
        }
        // Inventory.add shrinks the stack it is given, so this copy keeps the full stack for
        // restore.
        ItemStack received = claimed.copy();
        // A false return and any leftover count in claimed are both treated as failure, and the
        // untouched copy goes back into the entity.
        if (!player.getInventory().add(claimed) || !claimed.isEmpty()) {
            publication.restore(received);
            player.sendOverlayMessage(Component.translatable("message.b7_survival.publication.inventory_full"));
            return InteractionResult.FAIL;
        }
        // Marks the inventory changed and pushes the new slot contents to the player's open menu.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        // The block is removed only after the item is in the inventory. The entity is empty by
        // then, so its removal hook finds nothing to drop.
        serverLevel.removeBlock(pos, false);
        // A null player means every nearby player hears the sound, including the one who picked up
        // the item.
        serverLevel.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.32F, 1.26F);
        return InteractionResult.SUCCESS_SERVER;
    }

    private static boolean canAccept(Inventory inventory, ItemStack stack) {
        // Returns true if a matching stack still has room or any slot is free, because both
        // lookups return -1 when nothing fits. With a full inventory and no matching partial
        // stack, both are -1 and the result is false.
        return inventory.getSlotWithRemainingSpace(stack) >= 0 || inventory.getFreeSlot() >= 0;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PlacedPublicationBlockEntity(pos, state);
    }
}
