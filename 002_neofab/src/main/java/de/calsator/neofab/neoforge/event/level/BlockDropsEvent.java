/*
 * Carries a block break's drops to listeners: the server level, position and state go to
 * BlockEvent, while the block entity, the dropped item entities, the entity that broke the block
 * and its tool are kept here for listeners to read.
 */
package de.calsator.neofab.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** Die Gegenstände, die ein abgebauter Block fallen lässt; die Liste lässt sich ändern,
 *  abgebrochen fällt nichts. */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final BlockEntity blockEntity;
    private final List<ItemEntity> drops;
    private final Entity breaker;
    private final ItemStack tool;
    private int experience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
                           List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }

    @Override
    public ServerLevel getLevel() {
        // The constructor accepts only a ServerLevel and hands it to BlockEvent, so this narrowing
        // cast always succeeds.
        return (ServerLevel) super.getLevel();
    }

    public List<ItemEntity> getDrops() {
        // Returns the very list given to the constructor, so a listener's edits change the
        // caller's list.
        return drops;
    }

    public BlockEntity getBlockEntity() {
        return blockEntity;
    }

    public Entity getBreaker() {
        return breaker;
    }

    public ItemStack getTool() {
        return tool;
    }
}
