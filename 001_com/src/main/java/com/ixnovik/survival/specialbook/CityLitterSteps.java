/*
 * Decides whether a crouching player who owns book 3 of the ZWISCHEN_HAEUSERN series makes no step
 * sound on a fixed set of litter blocks. silent first runs cheap checks on the entity and the
 * level, then reads the book attachment, then on the server captures a themed-book frame. It then
 * re-checks that the player, level and attachment are unchanged before it answers. Blocks are
 * matched by their full registry id text against IDS.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.registry.ModAttachments;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/// Crouch walking on city litter for readers of the matching book.
public final class CityLitterSteps {
    /**
     * Matched as exact "namespace:path" strings from the block registry, so only these seven ids
     * count as litter.
     */
    private static final Set<String> IDS = Set.of(
        "b7_decor:newspaper",
        "b7_decor:newspaper_2",
        "b7_decor:wastepaper_1",
        "b7_decor:wastepaper_2",
        "b7_decor:trashbag",
        "b7_decor:trashbag_2",
        "b7_decor:trashbag_3"
    );

    private CityLitterSteps() {
    }

    /// Whether the effect is active on the given side.
    static boolean runtimeAvailable(final boolean client) {
        return client
            ? SpecialBookRuntimeStatus.isClientActive(SpecialBookEffectKind.CITY_LITTER_STEPS)
            : SpecialBookRuntimeStatus.isActive(SpecialBookEffectKind.CITY_LITTER_STEPS);
    }

    /// Whether a crouching reader steps silently on litter at or directly above the given position.
    @SuppressWarnings("deprecation")
    public static boolean silent(final Entity entity, final Level level,
                                 final BlockPos pos, final BlockState state) {
        // The passed state must still be the exact state at pos. The chunk test shifts block
        // coordinates right by 4 to get chunk coordinates, so an unloaded chunk is never read.
        if (!(entity instanceof Player player) || player.level() != level || !player.isAlive()
            || player.isRemoved() || !player.isCrouching() || !player.isShiftKeyDown() || player.isInWater()
            || player.isSwimming() || player.isSpectator() || player.hasInfiniteMaterials()
            || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) || level.getBlockState(pos) != state
            || !runtimeAvailable(level.isClientSide())) {
            return false;
        }
        // Only reads an existing attachment; never creates one.
        final SpecialBookData books = player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get());
        if (books == null || !books.has(new SpecialBookId(SpecialBookSeries.ZWISCHEN_HAEUSERN, 3))) {
            return false;
        }
        // Only a server player gets a frame; on the client initial stays null.
        final ThemedBookContext.Frame initial =
            player instanceof ServerPlayer serverPlayer
                ? ThemedBookContext.capture(serverPlayer)
                : null;
        // On the server a missing frame means no silence; on the client a null frame is accepted.
        if (!level.isClientSide() && initial == null) {
            return false;
        }
        final BlockPos mounted = pos.above();
        // && binds tighter than ||, so this reads: the state is litter, or the player stands at
        // pos.above() and that block is loaded litter, e.g. feet inside a trashbag one block above
        // pos.
        final boolean litter = litter(state)
            || player.blockPosition().equals(mounted)
            && level.hasChunk(mounted.getX() >> 4, mounted.getZ() >> 4)
            && litter(level.getBlockState(mounted));
        // Repeats the earlier checks against the same attachment instance and level, and requires
        // the captured frame, if any, to still report current.
        return litter
            && player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get()) == books
            && player.level() == level
            && player.isCrouching()
            && player.isShiftKeyDown()
            && (initial == null || initial.current());
    }

    /**
     * Package-visible string form of the id test.
     */
    static boolean litter(final String idText) {
        return IDS.contains(idText);
    }

    @SuppressWarnings("deprecation")
    private static boolean litter(final BlockState state) {
        return litter(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
    }
}
