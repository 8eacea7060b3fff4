/*
 * Turns a broken block's loot into item entities and lets Forge event listeners decide what lands
 * in the world. dropResources gathers stacks from Block.m_49874_, converts each through
 * itemEntity, wraps the survivors in a BlockDropsEvent, and spawns whatever event.getDrops()
 * returns afterwards.
 */
package com.ixnovik.survival.port.nf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

/**
 * Routes block loot through {@link BlockDropsEvent}:
 * <ol>
 *   <li>Generate the loot-table drops via {@code Block.getDrops}.</li>
 *   <li>Wrap each as an {@link ItemEntity}.</li>
 *   <li>Post {@link BlockDropsEvent} so listeners can filter or expand the drops.</li>
 *   <li>Spawn the (possibly modified) drops in the level.</li>
 *   <li>Call the state's post-break hook ({@code m_222967_}) with the tool and
 *       {@code dropExperience}.</li>
 * </ol>
 *
 * <p>If the event is cancelled, no drops spawn and the post-break hook is skipped.
 */
public final class BlockDrops {

    private BlockDrops() {}

    public static void dropResources(BlockState state, ServerLevel level, BlockPos pos,
            BlockEntity blockEntity, Entity breaker, ItemStack tool,
            boolean dropExperience) {
        // Stacks rejected by itemEntity never enter this list, so listeners only see entities that
        // would otherwise spawn.
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : Block.m_49874_(state, level, pos, blockEntity, breaker, tool)) {
            ItemEntity entity = itemEntity(level, pos, stack);
            if (entity != null) drops.add(entity);
        }

        BlockDropsEvent event = new BlockDropsEvent(level, pos, state, blockEntity, drops, breaker, tool);
        // EVENT_BUS.post returns true when the event was cancelled. The spawned set is read from
        // the event rather than from drops, so listeners' edits take effect.
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ItemEntity entity : event.getDrops()) {
                level.m_7967_(entity);
            }
            // This still runs when the list is empty, for example when the game rule check in
            // itemEntity removed every stack, as long as no listener cancelled.
            state.m_222967_(level, pos, tool, dropExperience);
        }
    }

    /** Returns null when the stack is empty, tile drops are disabled, or block snapshots are being restored. */
    private static ItemEntity itemEntity(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.m_41619_() || !level.m_46469_().m_46207_(GameRules.f_46136_) || level.restoringBlockSnapshots) {
            return null;
        }
        // The entity is lowered by half the height of EntityType.f_20461_. For a block at x = 10,
        // y = 64 the bases are 10.5 and 64.5 minus that half-height, and each is then shifted by
        // an Mth.m_216263_ draw from level.f_46441_ with bounds -0.25 and 0.25.
        float heightOffset = EntityType.f_20461_.m_20679_() / 2.0f;
        double x = pos.m_123341_() + 0.5 + Mth.m_216263_(level.f_46441_, -0.25, 0.25);
        double y = pos.m_123342_() + 0.5 + Mth.m_216263_(level.f_46441_, -0.25, 0.25) - heightOffset;
        double z = pos.m_123343_() + 0.5 + Mth.m_216263_(level.f_46441_, -0.25, 0.25);
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.m_32060_();
        return entity;
    }
}
