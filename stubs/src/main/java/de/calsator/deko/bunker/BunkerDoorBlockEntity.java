// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.calsator.deko.bunker;

import de.calsator.deko.DekoDoors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The master block entity of a bunker door: whether it is open and the game tick its last motion
 * started. Toggling flips it and starts a new motion; b7_survival wraps its sounds by mixin.
 */
public class BunkerDoorBlockEntity extends BlockEntity {
    private final BunkerDoorKind kind;
    private boolean open;
    private long startTick;

    public BunkerDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, BunkerDoorKind kind) {
        super(type, pos, state);
        this.kind = kind;
    }

    public BunkerDoorKind kind() {
        return kind;
    }

    public boolean isOpen() {
        return open;
    }

    public long startTick() {
        return startTick;
    }

    /**
     * Opens or closes the door and starts its motion at this tick: a mechanical door plays the
     * sounds due at its first tick, another one its move sound.
     */
    public boolean toggle(Player player) {
        long now = level == null ? 0L : level.getGameTime();
        open = !open;
        startTick = now;
        setChanged();
        if (level instanceof ServerLevel serverLevel) {
            if (kind.mechanical()) {
                mechanicalSounds(serverLevel, 0L);
            } else {
                serverLevel.playSound(null, centre(), move(open), SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
        return true;
    }

    /**
     * Plays the mechanical sounds due at this tick of the motion (the sounds are b7_decor's), at
     * the door's centre cell: opening, the unlock three ticks before it ends and the move as it
     * starts; closing, the move at once and the lock three ticks before it ends.
     */
    protected void mechanicalSounds(ServerLevel level, long ticks) {
        BunkerDoorKind.Motion motion = kind.motion();
        BlockPos pos = centre();
        if (open && ticks == Math.max(0, motion.unlockEnd() - 3)) {
            level.playSound(null, pos, DekoDoors.MECH_UNLOCK.get(), SoundSource.BLOCKS, 1.4F, 1.0F);
        }
        if (open && ticks == motion.moveStart()) {
            level.playSound(null, pos, move(true), SoundSource.BLOCKS, 1.5F, 1.0F);
        }
        if (!open && ticks == 0L) {
            level.playSound(null, pos, move(false), SoundSource.BLOCKS, 1.5F, 1.0F);
        }
        if (!open && ticks == Math.max(0, motion.lockEnd() - 3)) {
            level.playSound(null, pos, DekoDoors.MECH_UNLOCK.get(), SoundSource.BLOCKS, 1.4F, 0.9F);
        }
    }

    /** The middle cell of the door's width, where its sounds play. */
    private BlockPos centre() {
        return getBlockPos().offset(BunkerDoorShapes.cellOffset(getBlockState().getValue(BunkerDoorBlock.FACING),
                (kind.width() - 1) / 2, 0, 0));
    }

    private SoundEvent move(boolean opening) {
        return DekoDoors.mechanicalMove(opening, kind.motion().moveEnd() - kind.motion().moveStart()).get();
    }

    /** Each later tick of a mechanical door's motion plays the sounds due then. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BunkerDoorBlockEntity door) {
        long ticks = level.getGameTime() - door.startTick;
        if (door.kind.mechanical() && level instanceof ServerLevel serverLevel
                && ticks > 0L && ticks <= door.kind.motion().totalTicks(door.open)) {
            door.mechanicalSounds(serverLevel, ticks);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        output.putBoolean("open", open);
        output.putLong("start_tick", startTick);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        open = input.getBooleanOr("open", false);
        startTick = input.getLongOr("start_tick", 0L);
    }
}
