/*
 * Defines the block events: the base holds a world, a position and a state, and the placement
 * events take all three from a BlockSnapshot. A multi-placement event passes its first snapshot up
 * as the main one and keeps all snapshots as a list.
 */
package de.calsator.neofab.neoforge.event.level;

import de.calsator.neofab.neoforge.common.util.BlockSnapshot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Ereignisse an einem Block einer Welt. */
public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** Eine Entität setzt einen Block; abgebrochen wird der alte Zustand wiederhergestellt. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockSnapshot blockSnapshot;
        private final BlockState placedBlock;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, Entity entity) {
            // Level, position and state all come from the snapshot, so getPos and getState report
            // the snapshot's block.
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getCurrentState());
            this.entity = entity;
            this.blockSnapshot = blockSnapshot;
            // This is the same current state that was passed to the superclass, so getPlacedBlock
            // and getState return one value.
            this.placedBlock = blockSnapshot.getCurrentState();
            this.placedAgainst = placedAgainst;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return placedBlock;
        }
    }

    /** Eine Entität setzt mehrere Blöcke auf einmal (Betten, Türen...). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> blockSnapshots, BlockState placedAgainst, Entity entity) {
            // The list must hold at least one snapshot, since get(0) throws on an empty list; the
            // first snapshot sets the event's position and state.
            super(blockSnapshots.get(0), placedAgainst, entity);
            // List.copyOf makes an unmodifiable copy and throws on null entries, so later changes
            // to the caller's list do not show here.
            this.blockSnapshots = List.copyOf(blockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return blockSnapshots;
        }
    }
}
