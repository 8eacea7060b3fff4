/*
 * Lets a sneaking player put a magazine or special book down on the top face of a block as a
 * placed-publication block. tryPlace screens the click on both sides. On the server it derives a
 * stable yaw, delegates to placeOne, marks the inventory changed and plays a sound, while the
 * client just reports SUCCESS. placeOne checks the item and surface again itself, so it can also
 * be called directly with a target position.
 */
package com.ixnovik.survival.publication;

import com.ixnovik.survival.block.entity.PlacedPublicationBlockEntity;
import com.ixnovik.survival.item.KnowledgeMagazineItem;
import com.ixnovik.survival.item.SpecialBookItem;
import com.ixnovik.survival.registry.ModBlocks;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class PublicationPlacementService {
    static final float MAX_JITTER_DEGREES = 6.0F;

    private PublicationPlacementService() {
    }

    public static InteractionResult tryPlace(UseOnContext context) {
        Objects.requireNonNull(context, "context");
        // Without sneaking, PASS leaves the use to other handlers; a click on any face but the top
        // returns FAIL.
        if (!context.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        if (context.getClickedFace() != Direction.UP) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack source = context.getItemInHand();
        BlockPos clicked = context.getClickedPos();
        BlockPos target = clicked.above();
        if (player == null || !isPublication(source) || !isSuitableSurface(level, clicked, target)) {
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel serverLevel) {
            // The hash of the item's registry id feeds the yaw, so different items on the same
            // cell land at different but repeatable angles.
            String itemId = BuiltInRegistries.ITEM.getKey(source.getItem()).toString();
            float yaw = placementYaw(context.getRotation(), target.getX(), target.getY(), target.getZ(), itemId.hashCode());
            if (!placeOne(serverLevel, target, source, yaw)) {
                return InteractionResult.FAIL;
            }
            player.getInventory().setChanged();
            serverLevel.playSound(null, target, SoundEvents.CHISELED_BOOKSHELF_PLACE,
                    SoundSource.BLOCKS, 0.48F, 1.18F);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /** Places one publication from source at targetPos and consumes one item on success. */
    public static boolean placeOne(ServerLevel level, BlockPos targetPos, ItemStack source, float yaw) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(targetPos, "targetPos");
        Objects.requireNonNull(source, "source");
        if (!isPublication(source) || !isSuitableSurface(level, targetPos.below(), targetPos)) {
            return false;
        }
        if (!level.setBlock(targetPos, ModBlocks.PLACED_PUBLICATION.get().defaultBlockState(), Block.UPDATE_ALL)) {
            return false;
        }
        // One item is consumed only after the block entity accepts the stack. Otherwise the block
        // that was just set is removed, so no empty placement is left behind.
        if (level.getBlockEntity(targetPos) instanceof PlacedPublicationBlockEntity entity
                && entity.initialize(source, yaw)) {
            source.shrink(1);
            return true;
        }
        level.removeBlock(targetPos, false);
        return false;
    }

    public static boolean isPublication(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem() instanceof KnowledgeMagazineItem
                || stack.getItem() instanceof SpecialBookItem);
    }

    static boolean isSuitableSurface(Level level, BlockPos support, BlockPos target) {
        // The target must be an air cell inside the world and border, resting on a sturdy top face.
        return level.isInWorldBounds(target)
                && level.getWorldBorder().isWithinBounds(target)
                && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)
                && level.getBlockState(target).isAir();
    }

    /**
     * Turns the placement to face the player (player yaw + 180) and adds a jitter of -6.00..+6.00
     * degrees in 0.01 steps from a position and item hash. For x=1, y=2, z=3 and hash 0, mixed is
     * 31806 and the bucket is 580, so the jitter is -0.2 and a player yaw of 0 gives 179.8.
     */
    public static float placementYaw(float playerYaw, int x, int y, int z, int itemHash) {
        int mixed = x;
        mixed = 31 * mixed + y;
        mixed = 31 * mixed + z;
        mixed = 31 * mixed + itemHash;
        // The int mixing may overflow to a negative value; floorMod still keeps the bucket in
        // 0..1200.
        int bucket = Math.floorMod(mixed, 1201);
        float jitter = bucket / 100.0F - MAX_JITTER_DEGREES;
        return Mth.wrapDegrees(playerYaw + 180.0F + jitter);
    }
}
