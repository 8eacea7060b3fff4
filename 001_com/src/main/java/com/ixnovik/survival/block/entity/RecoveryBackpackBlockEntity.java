/*
 * Backs a 45-slot recovery backpack container. It is tagged with a RecoveryMarkerIdentity that
 * holds an id, an owner and an opened flag. The entity registers with RecoveryMarkerService
 * whenever an identity is set or the entity loads, and unregisters on removal. Every content
 * change on the server that leaves the container empty schedules a task on the server thread,
 * which removes the block. The identity is saved under its own key and carried as a data component
 * when the block becomes an item.
 */
package com.ixnovik.survival.block.entity;

import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.recovery.RecoveryMarkerIdentity;
import com.ixnovik.survival.recovery.RecoveryMarkerService;
import com.ixnovik.survival.registry.ModBlockEntities;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class RecoveryBackpackBlockEntity extends BaseContainerBlockEntity {
    private static final int CONTAINER_SIZE = 45;

    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    /**
     * Keeps at most one deferred removal pending at a time.
     */
    private boolean removalQueued;
    /**
     * Null until initializeRecoveryOwner, a load or an applied component sets it.
     */
    private RecoveryMarkerIdentity recoveryIdentity;

    public Optional<RecoveryMarkerIdentity> recoveryIdentity() {
        return Optional.ofNullable(recoveryIdentity);
    }

    public void initializeRecoveryOwner(UUID owner) {
        // Callers must fill the container with setContents first and set the owner only once.
        // Doing either out of order throws.
        if (recoveryIdentity != null || isEmpty()) {
            throw new IllegalStateException("bag identity already set or empty");
        }
        recoveryIdentity = new RecoveryMarkerIdentity(UUID.randomUUID(), owner, false);
        // super.setChanged skips this class's empty check, so marking the entity dirty here never
        // queues a removal.
        super.setChanged();
        RecoveryMarkerService.loaded(this);
    }

    public void confirmOpened(UUID id) {
        // The open is recorded only when the id matches and the backpack has not been opened yet.
        // A repeat call or a wrong id changes nothing.
        if (recoveryIdentity != null && recoveryIdentity.id().equals(id) && !recoveryIdentity.opened()) {
            recoveryIdentity = recoveryIdentity.afterOpen();
            super.setChanged();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The service is told about the entity each time it loads.
        RecoveryMarkerService.loaded(this);
    }

    public RecoveryBackpackBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RECOVERY_BACKPACK.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    public void setContents(List<ItemStack> contents) {
        // More than 45 entries, or any empty stack among them, is rejected. A 46-entry list
        // throws.
        if (contents.size() > getContainerSize() || contents.stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("invalid recovery backpack contents");
        }
        // The entries are copied into a fresh 45-slot list, so the caller's stacks are never
        // shared, and slots past the list's end stay empty.
        NonNullList<ItemStack> replacement = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        for (int index = 0; index < contents.size(); index++) {
            replacement.set(index, contents.get(index).copy());
        }
        this.items = replacement;
        // Any pending-removal flag is reset, and super.setChanged avoids the empty check. An empty
        // list therefore leaves the block in place.
        removalQueued = false;
        super.setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        if (recoveryIdentity != null) {
            output.store("dtc_recovery_marker", RecoveryMarkerIdentity.CODEC, recoveryIdentity);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Starting from a fresh list keeps slots that are missing from the saved data empty
        // instead of holding stale items.
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        // A missing marker loads as null, meaning the backpack has no identity.
        recoveryIdentity = input.read("dtc_recovery_marker", RecoveryMarkerIdentity.CODEC)
                .orElse(null);
        // The pending flag is not saved, so after a load a removal can be queued again.
        removalQueued = false;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (recoveryIdentity != null) {
            // The identity travels with the item form as a data component.
            components.set(ModDataComponents.RECOVERY_MARKER.get(), recoveryIdentity);
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // A missing component yields null and clears the identity. The entity then registers with
        // the service again.
        recoveryIdentity = components.get(ModDataComponents.RECOVERY_MARKER.get());
        RecoveryMarkerService.loaded(this);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The marker key is dropped from the saved tag because the component already carries the
        // identity.
        output.discard("dtc_recovery_marker");
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.b7_survival.recovery_backpack");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new RecoveryBackpackMenu(containerId, inventory, this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only unregisters from the service; this hook drops no contents.
        RecoveryMarkerService.removed(this);
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Every content change also runs the empty check.
        queueRemovalIfEmpty();
    }

    public void removeIfEmptyWithoutDrop() {
        // Acts only on the server, only when the container is empty, and only while this exact
        // instance is still at its position, so a block that has already been replaced is left
        // alone.
        if (level instanceof ServerLevel serverLevel
                && isEmpty()
                && serverLevel.getBlockEntity(worldPosition) == this) {
            serverLevel.removeBlock(worldPosition, false);
        }
    }

    private void queueRemovalIfEmpty() {
        // Returns early when a removal is already pending, when running on a client, or when the
        // container still holds items.
        if (removalQueued || !(level instanceof ServerLevel serverLevel) || !isEmpty()) {
            return;
        }
        removalQueued = true;
        // The removal runs later on the server thread and checks emptiness again, since items may
        // have been added in the meantime. The flag is cleared first so later changes can queue
        // another removal.
        serverLevel.getServer().execute(() -> {
            removalQueued = false;
            removeIfEmptyWithoutDrop();
        });
    }
}
