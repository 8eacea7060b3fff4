// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16 by 16 column of a level: reads its blocks from the level and keeps attached data. */
public class LevelChunk implements AttachmentTarget {
    private final Level level;
    private final ChunkPos pos;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    /** Sets the state at pos (Level.setBlock goes through here); returns the state before. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) { return level.setBlockInChunk(pos, state); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(pos); }

    public void markUnsaved() { unsaved = true; }

    // --- data attachments (Fabric's AttachmentTarget; the NeoForge-style members below are what NeoFab injects) ---

    @Override
    public Map<AttachmentType<?>, Object> attachmentTable() { return attachments; }

    public <T> T getData(AttachmentType<T> type) { return getAttachedOrCreate(type); }

    public <T> T getData(Supplier<? extends AttachmentType<T>> type) { return getData(type.get()); }

    public <T> T setData(AttachmentType<T> type, T value) { return setAttached(type, value); }

    public <T> T setData(Supplier<? extends AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    public boolean hasData(AttachmentType<?> type) { return hasAttached(type); }

    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return getAttached(type); }
}
