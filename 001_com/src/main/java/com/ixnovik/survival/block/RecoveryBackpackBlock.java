/*
 * The block a dead player's recovery backpack stands as. It faces one horizontal direction and is
 * backed by a RecoveryBackpackBlockEntity, which holds the contents; using it opens its menu
 * through RecoveryLootKeyService.
 */
package com.ixnovik.survival.block;

import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;
import com.ixnovik.survival.recovery.RecoveryLootKeyService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Registers a block whose only state is a horizontal facing that defaults to north, rebuilt from
 * its properties alone by the codec. An empty-hand use does something only on the server, where
 * RecoveryLootKeyService decides whether anything opens. Each placed block gets a fresh block
 * entity of its own, which holds what the block keeps.
 */
public final class RecoveryBackpackBlock extends BaseEntityBlock {
    /**
     * Reuses the native horizontal facing property, so only north, south, east and west are valid
     * values.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /**
     * simpleCodec builds the block from its Properties only, which is why the constructor takes
     * nothing else.
     */
    public static final MapCodec<RecoveryBackpackBlock> CODEC = simpleCodec(RecoveryBackpackBlock::new);

    public RecoveryBackpackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state must carry a FACING value because createBlockStateDefinition adds the
        // property; north stands until placement sets another.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this property, the setValue in the constructor would fail, since the state would
        // have no FACING to set.
        builder.add(FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the player is never a ServerPlayer, so the result there is PASS; on the
        // server it is SUCCESS only when tryOpen reports it opened, and PASS otherwise.
        return player instanceof ServerPlayer server && RecoveryLootKeyService.tryOpen(server)
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The signature allows null, but this block always returns a new entity for its position
        // and state.
        return new RecoveryBackpackBlockEntity(pos, state);
    }
}
