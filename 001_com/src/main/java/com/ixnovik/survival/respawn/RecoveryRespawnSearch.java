/*
 * Searches for a spot where a player can stand after a recovery respawn. It runs only on the
 * server thread and reads only chunks that are already loaded. find walks vertical layers around
 * the origin and tries each offset of RecoveryRespawnRules.RING, taking the first block that safe
 * accepts. safe samples a 3×4×3 neighbourhood and rejects hazards. It then runs the ground and
 * collision tests against a frozen Snapshot of those states, and finally re-reads every sampled
 * position to confirm that nothing changed.
 */
package com.ixnovik.survival.respawn;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Main-thread search for a safe respawn position; no chunks are loaded. */
public final class RecoveryRespawnSearch {
    private RecoveryRespawnSearch() {
    }

    /**
     * Layers are tried in the order 0, +1, -1, +2, -2 and so on up to ±16, so nearer heights win.
     * Ring order decides between candidates within one layer. The result is the bottom centre of
     * the accepted block. Called off the server thread, it returns empty without searching.
     */
    public static Optional<Vec3> find(final ServerLevel level, final BlockPos origin) {
        if (!level.getServer().isSameThread()) {
            return Optional.empty();
        }
        for (int layer = 0; layer <= 16; layer++) {
            // Layer 0 gets a single sign so the origin height is not tested twice.
            for (int sign : layer == 0 ? new int[] {1} : new int[] {1, -1}) {
                for (RecoveryRespawnRules.Offset offset : RecoveryRespawnRules.RING) {
                    final BlockPos candidate = origin.offset(offset.x(), sign * layer, offset.z());
                    if (safe(level, candidate)) {
                        return Optional.of(Vec3.atBottomCenterOf(candidate));
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Any doubt gives false: a call off the server thread, a position outside the world border or
     * build height, an unloaded chunk, or any rejected block.
     */
    public static boolean safe(final ServerLevel level, final BlockPos feet) {
        if (!level.getServer().isSameThread()) {
            return false;
        }
        // The body box is the player's standard size with its bottom centre at feet, so the border
        // can be tested before any block is read.
        final AABB body = EntityTypes.PLAYER.getDimensions().makeBoundingBox(Vec3.atBottomCenterOf(feet));
        if (!level.getWorldBorder().isWithinBounds(body)) {
            return false;
        }
        final HashMap<BlockPos, BlockState> states = new HashMap<>();
        final HashMap<Long, LevelChunk> chunks = new HashMap<>();
        // dy from -1 to 2 covers the ground block, the two body blocks and one block above, with a
        // one-block margin in x and z: 36 positions in all.
        for (int x = -1; x <= 1; x++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int z = -1; z <= 1; z++) {
                    final BlockPos pos = feet.offset(x, dy, z).immutable();
                    if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                        return false;
                    }
                    // Shifting by 4 turns block coordinates into chunk coordinates. getChunkNow
                    // returns only loaded chunks, so a null rejects the spot instead of loading
                    // the chunk.
                    final LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk == null) {
                        return false;
                    }
                    // Each chunk is kept by its packed position for the identity check at the end.
                    chunks.put(chunk.getPos().pack(), chunk);
                    final BlockState state = chunk.getBlockState(pos);
                    // A block entity, fluid, danger, spawn-invalid block or portal anywhere among
                    // the 36 positions rejects the spot, including the ground row and the margin.
                    if (state.hasBlockEntity() || !state.getFluidState().isEmpty()
                            || EntityTypes.PLAYER.isBlockDangerous(state)
                            || state.is(BlockTags.INVALID_SPAWN_INSIDE)
                            || state.is(BlockTags.PORTALS)) {
                        return false;
                    }
                    // Modded blocks are only eligible when they are plain Block instances without custom shape code.
                    if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft")
                            && state.getBlock().getClass() != Block.class) {
                        return false;
                    }
                    states.put(pos, state);
                }
            }
        }
        // The Snapshot answers every position outside the sample with bedrock and never holds a
        // block entity, so shape code called below sees only the sampled states.
        final BlockGetter frozen = new Snapshot(states, level.getMinY(), level.getHeight());
        final BlockPos ground = feet.below();
        // The block under the feet must have a sturdy top face; it is always in states because dy
        // = -1 was sampled.
        if (!states.get(ground).isFaceSturdy(frozen, ground, Direction.UP)) {
            return false;
        }
        final VoxelShape bounds = Shapes.create(body);
        // Each collision shape is moved from block-local to world coordinates and intersected with
        // the body box; any overlap would leave the player stuck.
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            if (Shapes.joinIsNotEmpty(bounds, entry.getValue()
                    .getCollisionShape(frozen, entry.getKey(), CollisionContext.empty())
                    .move(entry.getKey().getX(), entry.getKey().getY(), entry.getKey().getZ()),
                    BooleanOp.AND)) {
                return false;
            }
        }
        // Every sampled chunk and block state must still be the same object as above.
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            // The check compares by reference, so a chunk that was reloaded or a block state that
            // was replaced after sampling fails here.
            final BlockPos pos = entry.getKey();
            final LevelChunk current = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (current == null || chunks.get(current.getPos().pack()) != current
                    || current.getBlockState(pos) != entry.getValue()) {
                return false;
            }
        }
        return level.getWorldBorder().isWithinBounds(body);
    }

    /**
     * The getMinY and getHeight components are named so that their accessors implement
     * BlockGetter's height methods, which gives the snapshot the level's vertical range.
     */
    private record Snapshot(Map<BlockPos, BlockState> states, int getMinY, int getHeight)
            implements BlockGetter {
        @Override
        public @Nullable BlockEntity getBlockEntity(final BlockPos pos) {
            return null;
        }

        @Override
        public BlockState getBlockState(final BlockPos pos) {
            return states.getOrDefault(pos, Blocks.BEDROCK.defaultBlockState());
        }

        @Override
        public FluidState getFluidState(final BlockPos pos) {
            // Fluids are taken from the snapshot states, so they stay consistent with the sampled
            // blocks.
            return getBlockState(pos).getFluidState();
        }
    }
}
