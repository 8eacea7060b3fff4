/*
 * Links item drops to the interaction that caused them. around stores a per-thread frame for the
 * running interaction, and drop, when called inside that frame on the same thread for the same
 * level and position, sends the stack through CropPracticeHarvest instead. Frames nest, and each
 * one restores its predecessor on exit. The dropping flag refuses drop calls made while the
 * frame's own drops are being spawned.
 */
package com.ixnovik.survival.content;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tracks the interaction currently running per thread, so drops produced by that
 * interaction at its position can be routed through crop-practice harvesting.
 */
public final class CropPracticeVinePort {
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private CropPracticeVinePort() {
    }

    /**
     * Runs the interaction with a frame for it active, restoring the previous frame afterwards.
     */
    public static InteractionResult around(Entity entity, BlockState state, Level level, BlockPos pos, Supplier<InteractionResult> pick) {
        // The outer frame is saved so nested interactions restore it. When there was none, the
        // thread local is removed rather than left holding a finished frame.
        Frame vorige = ACTIVE.get();
        ACTIVE.set(new Frame(entity, state, level, pos));
        try {
            return pick.get();
        } finally {
            if (vorige == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(vorige);
            }
        }
    }

    /**
     * Handles a drop of the active interaction's level and position through the harvest scope.
     * Returns false if the drop does not belong to the active frame or a drop is already in progress.
     */
    public static boolean drop(Level level, BlockPos pos, ItemStack stack) {
        Frame frame = ACTIVE.get();
        // Level and position are compared by identity, so only the exact BlockPos instance given
        // to around matches. An equal but separate position returns false.
        if (frame == null || frame.dropping || frame.level != level || frame.pos != pos) {
            return false;
        }
        // The flag is set before any stack is spawned, so a re-entrant call for this frame returns
        // false, and the finally clause clears it even if an exception is thrown.
        frame.dropping = true;
        try (CropPracticeHarvest.Scope scope = CropPracticeHarvest.open(level, pos, frame.state, frame.entity, null, true)) {
            // When native drops are disallowed, the stack is discarded and true is still returned,
            // so the caller treats it as handled.
            if (scope.allowNative()) {
                ObjectArrayList<ItemStack> drops = new ObjectArrayList<>();
                drops.add(stack);
                // modifyInteraction may return any number of stacks, and each one is spawned at
                // the interaction position.
                for (ItemStack out : CropPracticeHarvest.modifyInteraction(drops, level, frame.state, frame.entity)) {
                    Block.m_49840_(level, pos, out);
                }
            }
        } finally {
            frame.dropping = false;
        }
        return true;
    }

    private static final class Frame {
        final Entity entity;
        final BlockState state;
        final Level level;
        final BlockPos pos;
        boolean dropping;

        Frame(Entity entity, BlockState state, Level level, BlockPos pos) {
            this.entity = entity;
            this.state = state;
            this.level = level;
            this.pos = pos;
        }
    }
}
