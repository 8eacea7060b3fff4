/*
 * Saves a dying player's inventory for later recovery and places it back into the world as
 * backpack blocks. On death, died copies the hotbar into a retained list and gathers main
 * inventory, armor, offhand, supplemental equipment, carried and crafting-grid stacks, and
 * sometimes stored backpack contents into pending backpacks tied to the death site. It stores all
 * of this in the DEATH_RECOVERY attachment and only then empties those slots. After a death clone
 * or a login with pending work, the hotbar is restored and materializePending places each pending
 * backpack near its death site. playerTick retries any placements still waiting every
 * RETRY_INTERVAL_TICKS.
 */
package com.ixnovik.survival.recovery;

import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.block.RecoveryBackpackBlock;
import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;
import com.ixnovik.survival.engine.SurvivalEngine;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.equipment.SupplementalEquipmentData;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModBlocks;
import com.ixnovik.survival.respawn.DeathRespawnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

public final class DeathRecoveryService {
    /**
     * died uses this one array both to copy and to clear slots, so adding a slot here both saves
     * and empties it; the main hand is left out because hotbar slots 0..8 are kept through
     * retainedHotbar.
     */
    static final EquipmentSlot[] RECOVERED_EQUIPMENT = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.OFFHAND,
    };
    /**
     * playerTick retries at this interval, which is 5 seconds at the standard 20 ticks per second.
     */
    private static final int RETRY_INTERVAL_TICKS = 100;
    /**
     * findSafePosition searches up to 5 blocks out horizontally and up to SEARCH_VERTICAL blocks
     * up and down: 11 x 11 x 9 = 1089 candidates per pass.
     */
    private static final int SEARCH_RADIUS = 5;
    private static final int SEARCH_VERTICAL = 4;

    private DeathRecoveryService() {
    }

    /**
     * died and cloned are registered at LOWEST priority so they run after other listeners, and
     * died sees any cancellation those listeners made.
     */
    public static void install(IEventBus bus) {
        B7Tod.einrichten(bus);
        bus.addListener(EventPriority.LOWEST, DeathRecoveryService::died);
        bus.addListener(EventPriority.LOWEST, DeathRecoveryService::cloned);
        bus.addListener(DeathRecoveryService::loggedIn);
        bus.addListener(DeathRecoveryService::playerTick);
    }

    private static void died(LivingDeathEvent event) {
        B7Tod.vorTod(event);
        // Nothing is saved if the death was canceled, keepInventory is on, or BackpackStorage
        // reports recovery held.
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || player.level().getGameRules().get(GameRules.KEEP_INVENTORY)
                || BackpackStorage.recoveryHeld(player)) {
            return;
        }
        DeathRecoveryData previous = player.getData(ModAttachments.DEATH_RECOVERY.get());
        // An earlier death still awaiting respawn keeps its record, so a second death before
        // respawning doesn't overwrite its retained hotbar.
        if (previous.awaitingRespawn()) {
            return;
        }

        Inventory inventory = player.getInventory();
        // Holds all nine slots, empties included, so list index equals slot number; restoreHotbar
        // relies on this when it reads get(slot) for 0..8.
        ArrayList<ItemStack> retainedHotbar = new ArrayList<>(9);
        for (int hotbarSlot = 0; hotbarSlot < 9; hotbarSlot++) {
            retainedHotbar.add(inventory.getItem(hotbarSlot).copy());
        }

        List<ItemStack> extracted = new ArrayList<>();
        // Slots 9..35 are the main inventory above the hotbar.
        for (int inventorySlot = 9; inventorySlot < 36; inventorySlot++) {
            copyNonEmpty(inventory.getItem(inventorySlot), extracted);
        }
        for (EquipmentSlot equipmentSlot : RECOVERED_EQUIPMENT) {
            copyNonEmpty(player.getItemBySlot(equipmentSlot), extracted);
        }
        SupplementalEquipmentData supplemental = player.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
        for (ItemStack stack : supplemental.copiedNonEmptyStacksInSlotOrder()) {
            copyNonEmpty(stack, extracted);
        }
        copyNonEmpty(player.containerMenu.getCarried(), extracted);
        // The slot list is snapshotted once so that the same crafting slots copied here are the
        // ones cleared further down.
        List<Slot> craftingInputs = player.containerMenu instanceof AbstractCraftingMenu menu
                ? List.copyOf(menu.getInputGridSlots()) : List.of();
        for (Slot craftingInput : craftingInputs) {
            copyNonEmpty(craftingInput.getItem(), extracted);
        }

        GlobalPos deathSite = GlobalPos.of(player.level().dimension(), player.blockPosition().immutable());
        BackpackStorage.Snapshot backpack = BackpackStorage.read(player);
        // Stored backpack items join the extracted list only when the snapshot is usable and its
        // revision is below Long.MAX_VALUE; otherwise they stay in BackpackStorage and the record
        // is written with plain setData.
        boolean backpackTransferred = backpack.usable() && backpack.revision() < Long.MAX_VALUE;
        if (backpackTransferred) {
            for (ItemStack stored : backpack.items()) {
                copyNonEmpty(stored, extracted);
            }
        }
        // B7Tod.ablage builds the new pending list from the earlier pending backpacks, the death
        // site, the extracted stacks, the player and the retained hotbar.
        List<PendingBackpack> pending = B7Tod.ablage(previous.pendingBackpacks(), deathSite, extracted, player, retainedHotbar);
        DeathRecoveryData updated = new DeathRecoveryData(
                1,
                true,
                inventory.getSelectedSlot(),
                retainedHotbar,
                pending
        );

        if (backpackTransferred) {
            // If installDeathRecovery fails, died returns before anything is cleared, so the
            // player keeps their items instead of losing them.
            if (!BackpackStorage.installDeathRecovery(player, backpack, previous, updated)) {
                return;
            }
        } else {
            player.setData(
                    ModAttachments.DEATH_RECOVERY.get(),
                    updated
            );
        }
        // The journal is given both the earlier and the new record.
        DeathRespawnService.recordJournal(player, previous, updated);

        // Indices 0..35 include the hotbar; those stacks survive only as the copies in
        // retainedHotbar.
        for (int index = 0; index < 36; index++) {
            inventory.setItem(index, ItemStack.EMPTY);
        }
        for (EquipmentSlot slot : RECOVERED_EQUIPMENT) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        // Supplemental data and the caches built from it are reset only when something was
        // actually held there.
        if (!supplemental.isEmpty()) {
            player.setData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get(), supplemental.cleared());
            ArmorCache.invalidate(player);
            SurvivalEngine.environment().forget(player.getUUID());
        }
        player.containerMenu.setCarried(ItemStack.EMPTY);
        for (Slot craftingInput : craftingInputs) {
            craftingInput.setByPlayer(ItemStack.EMPTY);
        }
        inventory.setChanged();
        // Sends the emptied slots, cursor and crafting grid to the client.
        player.containerMenu.broadcastFullState();
        // Tries to place the new backpacks at once, without a chat message if any must wait.
        materializePending(player, false);
    }

    private static void cloned(PlayerEvent.Clone event) {
        // Only clones caused by death carry recovery data; other clones are ignored.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DeathRecoveryData original = event.getOriginal().getData(ModAttachments.DEATH_RECOVERY.get());
        if (original.hasPendingWork()) {
            player.setData(ModAttachments.DEATH_RECOVERY.get(), original);
            // Falls back to the old entity's current position when it has no recorded last death
            // location.
            restoreHotbar(player, event.getOriginal().getLastDeathLocation()
                    .orElse(GlobalPos.of(event.getOriginal().level().dimension(),
                            event.getOriginal().blockPosition().immutable())));
            materializePending(player, true);
        }
    }

    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        B7Tod.anmeldung(event);
        // This covers a player who logs in while their record still has pending work; the same
        // hotbar restore and placement as after a clone are run.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getData(ModAttachments.DEATH_RECOVERY.get()).hasPendingWork()) {
            restoreHotbar(player, player.getLastDeathLocation()
                    .orElse(GlobalPos.of(player.level().dimension(), player.blockPosition().immutable())));
            materializePending(player, true);
        }
    }

    private static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Uses the player's own tickCount, so retries run every 100 ticks per player, and only
        // while pending backpacks remain; no message is sent, to avoid repeating it.
        if (player.tickCount % RETRY_INTERVAL_TICKS == 0
                && !player.getData(ModAttachments.DEATH_RECOVERY.get()).pendingBackpacks().isEmpty()) {
            materializePending(player, false);
        }
    }

    /**
     * Runs only while the record awaits respawn, and afterHotbarRestore ends that state, so each
     * death's hotbar is restored once. Slots whose retained copy is empty are left as they are.
     * Any other slot gets its retained stack back, and whatever differed there is moved to new
     * pending backpacks at the death site. For example, retained 16 torches against 10 present
     * gives 16 back and a pending backpack holding the 10.
     */
    private static void restoreHotbar(ServerPlayer player, GlobalPos originalDeathSite) {
        if (player.isDeadOrDying() || BackpackStorage.recoveryHeld(player)) {
            return;
        }
        DeathRecoveryData current = player.getData(ModAttachments.DEATH_RECOVERY.get());
        if (!current.awaitingRespawn()) {
            return;
        }

        List<ItemStack> displaced = new ArrayList<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack retained = current.retainedHotbar().get(slot);
            if (retained.isEmpty()) {
                continue;
            }
            ItemStack actual = inventory.getItem(slot);
            if (!sameCompleteStack(actual, retained)) {
                copyNonEmpty(actual, displaced);
                inventory.setItem(slot, retained.copy());
            }
        }
        List<PendingBackpack> pending = appendPending(current.pendingBackpacks(), originalDeathSite, displaced);
        inventory.setSelectedSlot(current.retainedSelectedSlot());
        player.setData(ModAttachments.DEATH_RECOVERY.get(), current.afterHotbarRestore(pending));
        inventory.setChanged();
        player.inventoryMenu.broadcastFullState();
        // The selected hotbar index is sent on its own because the menu broadcast covers slot
        // contents only.
        player.connection.send(new ClientboundSetHeldSlotPacket(inventory.getSelectedSlot()));
    }

    /**
     * An empty slot never matches, so it always receives the retained stack; copyNonEmpty then
     * adds nothing to the displaced list.
     */
    private static boolean sameCompleteStack(ItemStack actual, ItemStack retained) {
        return !actual.isEmpty()
                && actual.getCount() == retained.getCount()
                && ItemStack.isSameItemSameComponents(actual, retained);
    }

    /**
     * Walks the pending list in order. A successful placement removes the entry without moving the
     * index and saves the shortened list at once, so the stored record matches what is in the
     * world even if a later placement fails. A dimension that the server doesn't return, no spot
     * found, or a failed placement leaves the entry for a later retry. At most one message is
     * sent, and only when the caller asks for it.
     */
    static void materializePending(ServerPlayer player, boolean notifyIfDeferred) {
        if (BackpackStorage.recoveryHeld(player)) {
            return;
        }
        DeathRecoveryData current = player.getData(ModAttachments.DEATH_RECOVERY.get());
        if (current.pendingBackpacks().isEmpty()) {
            return;
        }
        List<PendingBackpack> remaining = new ArrayList<>(current.pendingBackpacks());
        boolean deferred = false;
        int index = 0;
        while (index < remaining.size()) {
            PendingBackpack pending = remaining.get(index);
            ServerLevel level = player.level().getServer().getLevel(pending.deathSite().dimension());
            Optional<BlockPos> safe = level == null
                    ? Optional.empty()
                    : findSafePosition(level, pending.deathSite().pos());
            if (level != null
                    && !safe.isEmpty()
                    && place(level, safe.get(), pending)) {
                remaining.remove(index);
                current = current.withPending(remaining);
                player.setData(ModAttachments.DEATH_RECOVERY.get(), current);
                if (level.getBlockEntity(safe.get()) instanceof RecoveryBackpackBlockEntity backpack) {
                    RecoveryMarkerService.materialized(backpack, player.getUUID());
                    DeathRespawnService.materialized(player, pending, backpack);
                }
            } else {
                deferred = true;
                index++;
            }
        }
        if (deferred && notifyIfDeferred) {
            player.sendSystemMessage(Component.translatable(
                    "message.b7_survival.recovery.secured_for_retry"), false);
        }
    }

    /**
     * Tries two passes: air only first, then any replaceable block. Within each pass it checks
     * rings of growing horizontal distance, and for each ring it tries vertical offsets 0, +1, -1,
     * +2, -2 and so on. All offsets straight above and below the origin are tried before any
     * ring-1 spot.
     */
    static Optional<BlockPos> findSafePosition(ServerLevel level, BlockPos origin) {
        for (boolean replaceable : new boolean[] { false, true }) {
            for (int horizontal = 0; horizontal <= SEARCH_RADIUS; horizontal++) {
                for (int vertical = 0; vertical <= SEARCH_VERTICAL; vertical++) {
                    int[] offsets = vertical == 0 ? new int[] { 0 } : new int[] { vertical, -vertical };
                    for (int yOffset : offsets) {
                        for (int xOffset = -horizontal; xOffset <= horizontal; xOffset++) {
                            for (int zOffset = -horizontal; zOffset <= horizontal; zOffset++) {
                                // Inner cells were already tried on smaller rings, so only the
                                // ring's border is checked: 8 cells at distance 1 and 16 at
                                // distance 2.
                                if (horizontal > 0
                                        && Math.max(Math.abs(xOffset), Math.abs(zOffset)) != horizontal) {
                                    continue;
                                }
                                BlockPos candidate = origin.offset(xOffset, yOffset, zOffset);
                                if (isSafe(level, candidate, replaceable)) {
                                    return Optional.of(candidate.immutable());
                                }
                            }
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Rejects spots outside build height or the world border and spots in chunks that aren't
     * loaded, so the search never loads chunks. It also rejects any fluid, including waterlogged
     * blocks. Otherwise it requires air, or a replaceable block in the second pass, above a block
     * whose top face is sturdy.
     */
    private static boolean isSafe(ServerLevel level, BlockPos pos, boolean allowReplaceable) {
        if (!level.isInWorldBounds(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.hasChunk(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()))) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        boolean passable = allowReplaceable ? state.canBeReplaced() : state.isAir();
        if (!passable) {
            return false;
        }
        BlockPos below = pos.below();
        return level.isInWorldBounds(below) && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    private static boolean place(ServerLevel level, BlockPos pos, PendingBackpack pending) {
        if (!level.setBlock(pos,
                ModBlocks.RECOVERY_BACKPACK.get().defaultBlockState().setValue(RecoveryBackpackBlock.FACING, Direction.NORTH),
                3)) {
            return false;
        }
        if (level.getBlockEntity(pos) instanceof RecoveryBackpackBlockEntity backpack) {
            backpack.setContents(pending.items());
            return true;
        }
        // Without the expected block entity the block is removed again and false is returned, so
        // the entry stays pending.
        level.removeBlock(pos, false);
        return false;
    }

    /**
     * Splits the displaced stacks into chunks of CAPACITY: 100 stacks give backpacks of 45, 45 and
     * 10. An empty list adds none. The result is an unmodifiable copy.
     */
    static List<PendingBackpack> appendPending(
            List<PendingBackpack> existing,
            GlobalPos deathSite,
            List<ItemStack> displaced
    ) {
        List<PendingBackpack> updated = new ArrayList<>(existing);
        for (int start = 0; start < displaced.size(); start += PendingBackpack.CAPACITY) {
            int end = Math.min(displaced.size(), start + PendingBackpack.CAPACITY);
            updated.add(new PendingBackpack(deathSite, displaced.subList(start, end)));
        }
        return List.copyOf(updated);
    }

    /**
     * Copies so that later clearing or changes to the source slot don't alter the saved stack.
     */
    private static void copyNonEmpty(ItemStack stack, List<ItemStack> destination) {
        if (!stack.isEmpty()) {
            destination.add(stack.copy());
        }
    }
}
