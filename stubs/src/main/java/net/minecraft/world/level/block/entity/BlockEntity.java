// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data and ticking behind a block at one position; keeps its type, position, state, level and attached data. */
public abstract class BlockEntity implements AttachmentTarget {
    private final BlockEntityType<?> type;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    protected final BlockPos worldPosition;
    protected Level level;
    protected boolean remove;
    private BlockState blockState;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState blockState) { this.blockState = blockState; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    public void clearRemoved() { remove = false; }

    /**
     * Does nothing here; the game marks the chunk to be saved and updates neighbouring
     * comparators.
     */
    public void setChanged() {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    /** The entity's own values as a compound (what saveAdditional writes). */
    public CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(null, registries);
        saveAdditional(output);
        return output.buildResult();
    }

    /** Called when the block entity is added to a loaded level (what NeoFab injects). */
    public void onLoad() {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentGetter components) {
    }

    public void removeComponentsFromTag(ValueOutput output) {
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    // --- data attachments (Fabric's AttachmentTarget; the NeoForge-style members below are what NeoFab injects) ---

    @Override
    public Map<AttachmentType<?>, Object> attachmentTable() { return attachments; }

    public <T> T getData(AttachmentType<T> type) { return getAttachedOrCreate(type); }

    public <T> T getData(Supplier<? extends AttachmentType<T>> type) { return getData(type.get()); }

    public <T> T setData(AttachmentType<T> type, T value) { return setAttached(type, value); }

    public <T> T setData(Supplier<? extends AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    public boolean hasData(AttachmentType<?> type) { return hasAttached(type); }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }

    public <T> T removeData(AttachmentType<T> type) { return removeAttached(type); }

    public <T> T removeData(Supplier<? extends AttachmentType<T>> type) { return removeData(type.get()); }

    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return getAttached(type); }
}
