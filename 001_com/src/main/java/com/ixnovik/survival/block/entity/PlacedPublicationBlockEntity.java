/*
 * Stores at most one publication, as a single-count stack, plus a yaw angle for a placed
 * publication. initialize fills the entity once. claim and restore move the stack out and back
 * during pickup. The save, load and update-tag methods keep disk and clients in step. When the
 * block is removed on the server, any stack still stored is dropped into the world.
 */
package com.ixnovik.survival.block.entity;

import com.ixnovik.survival.publication.PublicationPlacementService;
import com.ixnovik.survival.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class PlacedPublicationBlockEntity extends BlockEntity {
    private static final String ITEM_KEY = "publication";
    private static final String YAW_KEY = "yaw";

    /**
     * Either EMPTY or a count-1 stack that passed PublicationPlacementService.isPublication. Every
     * write path either enforces this or clears the field to EMPTY.
     */
    private ItemStack publication = ItemStack.EMPTY;
    private float yawDegrees;

    public PlacedPublicationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLACED_PUBLICATION.get(), pos, state);
    }

    public boolean initialize(ItemStack source, float yawDegrees) {
        // Refuses when a publication is already stored or the source is not a publication.
        if (!this.publication.isEmpty() || !PublicationPlacementService.isPublication(source)) {
            return false;
        }
        // Only a one-item copy is stored; the caller's stack stays unchanged. A source of 5 leaves
        // 5 with the caller and 1 here.
        this.publication = source.copyWithCount(1);
        // wrapDegrees maps any angle into the range -180 to 180, so 270 is stored as -90.
        this.yawDegrees = Mth.wrapDegrees(yawDegrees);
        setChangedAndSync();
        return true;
    }

    public ItemStack publicationView() {
        // This returns the live stored stack, not a copy, so callers must not modify it.
        return this.publication;
    }

    public float yawDegrees() {
        return this.yawDegrees;
    }

    public ItemStack claim() {
        if (this.publication.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Hands over the stored stack object itself and clears the field. Only setChanged is
        // called here, so no block update is sent to clients.
        ItemStack claimed = this.publication;
        this.publication = ItemStack.EMPTY;
        setChanged();
        return claimed;
    }

    public boolean restore(ItemStack stack) {
        // Uses the same guards as initialize but leaves the yaw untouched.
        if (!this.publication.isEmpty() || !PublicationPlacementService.isPublication(stack)) {
            return false;
        }
        this.publication = stack.copyWithCount(1);
        setChangedAndSync();
        return true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty slot writes no item key, and loading a missing key yields EMPTY.
        if (!this.publication.isEmpty()) {
            output.store(ITEM_KEY, ItemStack.CODEC, this.publication.copyWithCount(1));
        }
        output.putFloat(YAW_KEY, this.yawDegrees);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        ItemStack loaded = input.read(ITEM_KEY, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // A saved stack is checked again on load: anything that is not a publication is dropped,
        // and the count is forced back to 1.
        this.publication = PublicationPlacementService.isPublication(loaded) ? loaded.copyWithCount(1) : ItemStack.EMPTY;
        // A missing yaw loads as 0 and is wrapped like a fresh value.
        this.yawDegrees = Mth.wrapDegrees(input.getFloatOr(YAW_KEY, 0.0F));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives only the custom data, the item and the yaw.
        return saveCustomOnly(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag and goes out when sendBlockUpdated is called.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Runs only on the server. claim empties the entity before dropping, so the stack cannot
        // drop twice.
        if (this.level instanceof ServerLevel serverLevel) {
            ItemStack claimed = claim();
            if (!claimed.isEmpty()) {
                Block.popResource(serverLevel, pos, claimed);
            }
        }
    }

    private void setChangedAndSync() {
        setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            // Flag 2 sends the block update to clients without a neighbour update. Old and new
            // state are the same because only the entity data changed.
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), 2);
        }
    }
}
