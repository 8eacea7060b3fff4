// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.calsator.deko.bunker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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

    /** Opens or closes the door and starts its motion at this tick. */
    public boolean toggle(Player player) {
        long now = level == null ? 0L : level.getGameTime();
        open = !open;
        startTick = now;
        setChanged();
        if (level instanceof ServerLevel serverLevel) mechanicalSounds(serverLevel, now);
        return true;
    }

    /** Plays the mechanical sounds due at this tick of the motion (the sounds are b7_decor's). */
    protected void mechanicalSounds(ServerLevel level, long gameTime) {
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BunkerDoorBlockEntity door) {
        if (door.kind.mechanical() && level instanceof ServerLevel serverLevel) {
            door.mechanicalSounds(serverLevel, level.getGameTime());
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
