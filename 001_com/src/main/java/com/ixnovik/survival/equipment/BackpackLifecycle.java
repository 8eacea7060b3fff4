/*
 * Gates each server player's backpack attachment through login, saved-data load, respawn clone and
 * per-tick preparation. Per-player state lives in a list of weakly referenced entries. beginLoad
 * and finishLoad bracket a player data read: beginLoad snapshots the raw attachment tag and marks
 * the entry as loading. finishLoad turns that capture into a pending candidate, wrapping it in a
 * journal when anything is unconfirmed. prepare later installs that candidate, creates an empty
 * backpack only where a fresh origin was allowed, and migrates old pocket contents from chest and
 * leg armour. Any doubt leaves the player held instead of writing.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModDataComponents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

public final class BackpackLifecycle {
    /**
     * Per-player state, searched linearly and pruned on every lookup; the list has no locking of
     * its own.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private BackpackLifecycle() {}

    /**
     * Matches by identity of the player object, not by UUID, so a respawn clone (a new
     * ServerPlayer with the same UUID) gets its own entry. Entries whose player was collected are
     * dropped first, and a missing entry is created with every flag false and every reference
     * null.
     */
    private static Entry entry(ServerPlayer player) {
        ENTRIES.removeIf(entry -> entry.player.get() == null);
        for (Entry entry : ENTRIES) {
            if (entry.player.get() == player) return entry;
        }
        Entry value = new Entry(player);
        ENTRIES.add(value);
        return value;
    }

    /**
     * A player stays blocked until ready is set, and also while held, while a load frame is open,
     * or while a loaded candidate waits to be installed.
     */
    static boolean blocked(ServerPlayer player) {
        Entry entry = entry(player);
        return !entry.ready || entry.held || entry.loading != null || entry.pendingLoad != null;
    }

    /**
     * Nothing in this class clears held once it is set; candidate becomes the lock that
     * recoveryHeld and cloned inspect in place of the live attachment.
     */
    static void hold(ServerPlayer player, BackpackStorage candidate) {
        Entry entry = entry(player);
        entry.held = true;
        entry.lock = candidate;
    }

    /**
     * Marks the entry held and keeps copies of the given stacks, so later edits to the caller's
     * stacks do not change what is stored.
     */
    static void holdItems(ServerPlayer player, List<ItemStack> items) {
        Entry entry = entry(player);
        entry.held = true;
        entry.heldItems = items.stream().map(ItemStack::copy).toList();
    }

    /**
     * Uses the lock if one was set, otherwise the live attachment. Because && binds tighter than
     * ||, the pending-load test only runs when a pending load exists.
     */
    static boolean recoveryHeld(ServerPlayer player) {
        Entry entry = entry(player);
        return BackpackStorage.recoveryRisk(entry.lock != null ? entry.lock : BackpackStorage.peek(player))
                || entry.pendingLoad != null && BackpackStorage.recoveryRisk(entry.pendingLoad);
    }

    /**
     * Login and tick run before lower-priority listeners of the same events. Clone runs after
     * them, so it compares the attachment as those listeners left it.
     */
    public static void install(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, BackpackLifecycle::loggedIn);
        bus.addListener(EventPriority.HIGHEST, BackpackLifecycle::tick);
        bus.addListener(EventPriority.LOWEST, BackpackLifecycle::cloned);
    }

    /**
     * Only the first login seen for an entry decides whether an empty backpack may be created.
     * That needs a missing attachment plus proof from BackpackFreshOrigin, and any exception from
     * that check counts as unproven. An unproven case journals the current storage as
     * fresh_origin_unproven and holds the player without preparing. An entry already observed by a
     * load or clone goes straight to prepare.
     */
    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !BackpackStorage.managed(player)) return;
        Entry entry = entry(player);
        if (!entry.observed) {
            entry.observed = true;
            BackpackStorage current = BackpackStorage.peek(player);
            try {
                entry.mayInitialize = BackpackStorage.isMissing(current)
                        && BackpackFreshOrigin.provenAbsent(player);
            } catch (RuntimeException error) {
                entry.mayInitialize = false;
            }
            if (!entry.mayInitialize) {
                CompoundTag context = new CompoundTag();
                context.putString("player", player.getUUID().toString());
                BackpackStorage.hold(player, BackpackStorage.journal(
                        "fresh_origin_unproven", current, current, context), new IllegalStateException(
                        "fresh backpack origin not proven"));
                return;
            }
        }
        prepare(player);
    }

    /**
     * Retries prepare on every tick, so a pending load or a deferred initialization is taken up as
     * soon as its conditions hold.
     */
    private static void tick(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player) prepare(player);
    }

    /**
     * Ignores clones off the server thread or between different UUIDs. The clone takes over only
     * when the source was fully ready, or when deadLoadBasis confirms a death between load and
     * installation. Even then the storage must be present and have an equal raw tag before and
     * after the copy. Otherwise the clone is held with a clone_unconfirmed journal that also
     * becomes its pending load, so prepare installs the journal instead of the copied storage.
     */
    private static void cloned(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer cloned)
                || !cloned.level().getServer().isSameThread()
                || !original.getUUID().equals(cloned.getUUID())) return;
        Entry source = entry(original);
        Entry target = entry(cloned);
        // Marked observed so a later login of this clone goes straight to prepare and never
        // repeats the fresh-origin check.
        target.observed = true;
        // The source's lock, when present, stands in for its live attachment, as in recoveryHeld.
        BackpackStorage beforeStorage = source.lock != null ? source.lock : BackpackStorage.peek(original);
        BackpackStorage afterStorage = BackpackStorage.peek(cloned);
        // A source with nothing outstanding counts as pre-death; deadLoadBasis is then not
        // consulted.
        boolean preDeathSource = source.ready && !source.held && source.loading == null
                && source.pendingLoad == null;
        boolean confirmedDeathSource = !preDeathSource && deadLoadBasis(event.isWasDeath(),
                original.isAlive(), source.ready, source.held, source.lock, source.loading != null,
                source.pendingLoad, source.loadedObserved, beforeStorage, afterStorage,
                cloned.getUUID()).confirmed();
        if (!preDeathSource && !confirmedDeathSource
                || BackpackStorage.isMissing(beforeStorage)
                || !Objects.equals(BackpackStorage.raw(beforeStorage), BackpackStorage.raw(afterStorage))) {
            BackpackStorage held = BackpackStorage.journal("clone_unconfirmed", beforeStorage,
                    afterStorage, null);
            hold(cloned, held);
            target.pendingLoad = held;
            target.loadedObserved = afterStorage;
            return;
        }
        // When the copied storage is not authoritative, ready stays false, so blocked keeps
        // reporting true for the clone.
        target.ready = BackpackStorage.authoritative(cloned, afterStorage);
    }

    /**
     * Flattens the source entry and both storages into booleans so the rule can be checked as one
     * record. observedUnchanged needs identity, not equality: the storage before the clone must be
     * the very object recorded when the load finished. The raw comparisons use Objects.equals, so
     * two null raw tags count as equal.
     */
    static DeadLoadBasis deadLoadBasis(boolean wasDeath, boolean originalAlive, boolean ready,
            boolean held, @Nullable BackpackStorage lock, boolean loading,
            @Nullable BackpackStorage pendingLoad, @Nullable BackpackStorage observed,
            BackpackStorage before, BackpackStorage after, UUID cloneOwner) {
        return new DeadLoadBasis(wasDeath, originalAlive, ready, held, lock != null, loading,
                pendingLoad != null, observed != null && before == observed,
                ownServerData(pendingLoad, cloneOwner),
                pendingLoad != null && BackpackStorage.recoveryRisk(pendingLoad),
                ownServerData(before, cloneOwner), ownServerData(after, cloneOwner),
                pendingLoad != null && Objects.equals(BackpackStorage.raw(pendingLoad),
                        BackpackStorage.raw(before)),
                Objects.equals(BackpackStorage.raw(before), BackpackStorage.raw(after)));
    }

    /**
     * True only for storage that has both decoded data and a raw tag, with the data's owner equal
     * to this UUID; null storage is never counted as own data.
     */
    static boolean ownServerData(@Nullable BackpackStorage storage, UUID player) {
        if (storage == null) return false;
        BackpackContentsData data = BackpackStorage.data(storage);
        return data != null && BackpackStorage.raw(storage) != null
                && player.equals(data.owner());
    }

    /**
     * confirmed() accepts a death clone only when the original died between finishLoad and
     * prepare. The entry must be not ready, not held, unlocked and not loading, and the pending
     * candidate must be own data with no recovery risk. It must also be tag-equal to the source
     * attachment, which in turn equals the clone's copy.
     */
    record DeadLoadBasis(boolean wasDeath, boolean originalAlive, boolean ready,
            boolean held, boolean locked, boolean loading, boolean pendingPresent,
            boolean observedUnchanged, boolean pendingOwn, boolean pendingRecoveryRisk,
            boolean attachmentOwn, boolean copiedOwn, boolean pendingEqualsAttachment,
            boolean attachmentEqualsCopy) {
        boolean confirmed() {
            return wasDeath && !originalAlive && !ready && !held && !locked && !loading
                    && pendingPresent && observedUnchanged && pendingOwn && !pendingRecoveryRisk
                    && attachmentOwn && copiedOwn && pendingEqualsAttachment
                    && attachmentEqualsCopy;
        }
    }

    /**
     * Opens a frame before player data is read and resets the entry so nothing is prepared
     * meanwhile. Dropping mayInitialize means a load always cancels a pending fresh
     * initialization. A second beginLoad while one is open marks both frames nested, and
     * finishLoad then refuses to confirm either.
     */
    public static LoadFrame beginLoad(ServerPlayer player, ValueInput input) {
        Entry entry = entry(player);
        LoadFrame frame = new LoadFrame(player);
        if (entry.loading != null) {
            entry.loading.nested = true;
            frame.nested = true;
        }
        entry.observed = true;
        entry.mayInitialize = false;
        entry.ready = false;
        entry.loading = frame;
        try {
            // The key is checked separately because read gives an empty Optional both for a
            // missing key and for a value it cannot decode. A present but unreadable bag therefore
            // becomes malformed instead of absent.
            boolean rawBagPresent = input.keySet().contains("neoforge:attachments");
            Optional<Tag> attachments = input.read("neoforge:attachments", ExtraCodecs.NBT);
            frame.capture = rawBagPresent && attachments.isEmpty()
                    ? new BackpackLoadCapture(false, null, true)
                    : BackpackLoadCapture.of(attachments.orElse(null));
        } catch (RuntimeException error) {
            // Any exception while reading counts as malformed, the same as the frame's default
            // capture.
            frame.capture = new BackpackLoadCapture(false, null, true);
        }
        return frame;
    }

    /**
     * Turns the capture into pendingLoad for prepare to install. Confirmation needs an unchanged
     * result, a frame that still owns the entry and is not nested, and matching thread, level,
     * UUID and server thread, with the entry not held. Unconfirmed, malformed and
     * absent-over-existing cases are journalled. The finally clears loading only for the owning
     * frame, so an older frame cannot end a newer load.
     */
    public static void finishLoad(LoadFrame frame, boolean resultUnchanged) {
        ServerPlayer player = frame.player;
        Entry entry = entry(player);
        boolean ownedLock = entry.loading == frame;
        try {
            boolean confirmed = resultUnchanged && ownedLock && !frame.nested
                    && frame.thread == Thread.currentThread() && frame.level == player.level()
                    && frame.uuid.equals(player.getUUID())
                    && player.level().getServer().isSameThread() && !entry.held;
            BackpackStorage current = BackpackStorage.peek(player);
            BackpackStorage candidate;
            if (!confirmed) {
                candidate = BackpackStorage.journal("load_unconfirmed", frame.before,
                        BackpackStorage.locked("raw_load", frame.capture.raw()), null);
            } else if (frame.capture.malformedOuter()) {
                candidate = BackpackStorage.journal("malformed_attachments", frame.before,
                        BackpackStorage.locked("raw_attachments", frame.capture.raw()), null);
            } else if (frame.capture.absent()) {
                // Example: a first-time player with no attachment bag gives absent=true, and both
                // frame.before and current are missing. mayInitialize becomes true, no pending
                // load is set, and the next prepare may create an empty backpack.
                if (BackpackStorage.isMissing(frame.before) && BackpackStorage.isMissing(current)) {
                    entry.mayInitialize = true;
                    return;
                }
                candidate = BackpackStorage.journal("absent_over_existing", frame.before, current, null);
            } else {
                candidate = BackpackStorage.fromPersisted(
                        Objects.requireNonNull(frame.capture.raw()),
                        player.registryAccess());
            }
            // A decoded candidate owned by someone else is journalled as wrong_owner; a candidate
            // with no decoded data skips this test.
            if (BackpackStorage.data(candidate) != null
                    && !BackpackStorage.authoritative(player, candidate)) {
                candidate = BackpackStorage.journal("wrong_owner", frame.before, candidate, null);
            }
            // The unconfirmed path reaches here too, so a context change wraps the
            // load_unconfirmed journal a second time.
            if (frame.thread != Thread.currentThread() || frame.level != player.level()
                    || !frame.uuid.equals(player.getUUID()) || entry.loading != frame) {
                candidate = BackpackStorage.journal("load_context_changed", frame.before, candidate, null);
            }
            // current is remembered so prepare can tell whether the attachment was replaced
            // between load and installation.
            entry.loadedObserved = current;
            entry.pendingLoad = candidate;
            if (!BackpackStorage.authoritative(player, candidate)) hold(player, candidate);
        } finally {
            if (ownedLock) entry.loading = null;
        }
    }

    /**
     * Returns true only when the player ends with usable storage. Steps run in order: install a
     * pending load, stop if held, create empty storage when missing and allowed, then migrate
     * chest and then leg pockets. Every write sits between beginWrite and endWrite and is checked
     * by reading the attachment back by identity. A failed check journals the state, holds the
     * player and rethrows.
     */
    public static boolean prepare(ServerPlayer player) {
        if (!BackpackStorage.managed(player) || !player.isAlive()
                || player.isSpectator() || BackpackStorage.writing(player)) return false;
        Entry entry = entry(player);
        if (entry.loading != null) return false;
        if (entry.pendingLoad != null) {
            BackpackStorage loaded = entry.pendingLoad;
            BackpackStorage current = BackpackStorage.peek(player);
            // Identity comparison: if anything replaced the attachment after finishLoad, the
            // candidate is wrapped together with the current value rather than overwriting it.
            if (current != entry.loadedObserved) {
                loaded = BackpackStorage.journal("load_changed_before_login", loaded, current, null);
            }
            if (!BackpackStorage.beginWrite(player)) return false;
            try {
                player.setData(ModAttachments.BACKPACK_CONTENTS.get(), loaded);
                if (!BackpackStorage.managed(player) || BackpackStorage.peek(player) != loaded) {
                    throw new IllegalStateException("loaded backpack installation not confirmed");
                }
                entry.pendingLoad = null;
                entry.loadedObserved = null;
                entry.ready = BackpackStorage.authoritative(player, loaded);
                // Installed but not authoritative: the value stays in place and the player is
                // held, so the held check below stops further preparation.
                if (!entry.ready) hold(player, loaded);
            } catch (RuntimeException error) {
                BackpackStorage.hold(player, BackpackStorage.journal(
                        "load_install_unconfirmed", loaded, BackpackStorage.peek(player), null), error);
                // Pending state is cleared before rethrowing, so a later prepare does not attempt
                // the same installation again.
                entry.pendingLoad = null;
                entry.loadedObserved = null;
                throw error;
            } finally {
                BackpackStorage.endWrite(player);
            }
        }
        // A held entry never initializes or migrates.
        if (entry.held) return false;
        BackpackStorage current = BackpackStorage.peek(player);
        if (BackpackStorage.isMissing(current)) {
            // Creation needs an observed entry with mayInitialize set by loggedIn or finishLoad;
            // otherwise a missing attachment is left missing.
            if (!entry.observed || !entry.mayInitialize || !BackpackStorage.beginWrite(player)) return false;
            BackpackStorage initialized;
            try {
                initialized = BackpackStorage.owned(BackpackContentsData.empty(player.getUUID()),
                        player.registryAccess());
            } catch (RuntimeException error) {
                BackpackStorage.endWrite(player);
                return false;
            }
            try {
                // Rechecks that the attachment is still the missing value seen above; returning
                // here still runs endWrite in the finally.
                if (!BackpackStorage.managed(player) || BackpackStorage.peek(player) != current) return false;
                player.setData(ModAttachments.BACKPACK_CONTENTS.get(), initialized);
                if (!BackpackStorage.managed(player) || BackpackStorage.peek(player) != initialized) {
                    throw new IllegalStateException("new backpack installation not confirmed");
                }
                // mayInitialize is consumed, so each permission creates the empty backpack at most
                // once.
                entry.mayInitialize = false;
                entry.ready = true;
            } catch (RuntimeException error) {
                BackpackStorage.hold(player, BackpackStorage.journal(
                        "initialization_unconfirmed", current, initialized, null), error);
                throw error;
            } finally {
                BackpackStorage.endWrite(player);
            }
        }
        // Usability is read again after each slot, so a migration that leaves storage unusable
        // stops the next one.
        if (!BackpackStorage.read(player).usable()) return false;
        transfer(player, EquipmentSlot.CHEST);
        if (!BackpackStorage.read(player).usable()) return false;
        transfer(player, EquipmentSlot.LEGS);
        return BackpackStorage.read(player).usable();
    }

    /**
     * Reads only item components, so it works for any Player; true when chest or leg armour still
     * carries non-empty pocket contents.
     */
    public static boolean hasLegacyContents(Player player) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.CHEST, EquipmentSlot.LEGS)) {
            PocketContentsData old = player.getItemBySlot(slot).get(ModDataComponents.POCKET_CONTENTS.get());
            if (old != null && !old.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Moves old pocket contents from the armour in slot into the backpack in three confirmed
     * steps. First it installs a legacy_transfer_incomplete journal holding both storages and the
     * encoded armour before and after. Then it debits the armour, then installs the final storage.
     * A failure between steps leaves that journal held and rethrows.
     */
    private static void transfer(ServerPlayer player, EquipmentSlot slot) {
        ItemStack source = player.getItemBySlot(slot);
        PocketContentsData old = source.get(ModDataComponents.POCKET_CONTENTS.get());
        if (old == null || old.isEmpty()) return;
        BackpackStorage beforeStorage = BackpackStorage.peek(player);
        BackpackContentsData before = BackpackStorage.data(beforeStorage);
        if (before == null || !BackpackStorage.read(player).usable()) return;
        ItemStack sourceBefore = source.copy();
        BackpackStorage updatedStorage;
        ItemStack sourceAfter;
        CompoundTag context;
        try {
            // A stored stack that PocketItemRules rejects aborts the whole transfer through the
            // catch below, which journals the unchanged storage as legacy_unencodable.
            if (old.items().stream().anyMatch(stack -> !stack.isEmpty() && !PocketItemRules.mayStore(stack))) {
                throw new IllegalArgumentException("invalid historical pocket content");
            }
            BackpackLegacyTransfer.Plan plan = BackpackLegacyTransfer.plan(before, old);
            if (!plan.changed()) return;
            updatedStorage = BackpackStorage.owned(before.next(plan.items()), player.registryAccess());
            // The remainder is applied to a copy, so the real armour is untouched until the
            // journal is installed.
            sourceAfter = sourceBefore.copy();
            sourceAfter.set(ModDataComponents.POCKET_CONTENTS.get(), plan.remainder());
            RegistryOps<Tag> encoding = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            context = new CompoundTag();
            context.putString("equipment_slot", slot.getName());
            // orElseThrow turns an encoding failure into the legacy_unencodable hold below.
            context.put("armor_before", ItemStack.CODEC.encodeStart(encoding, sourceBefore).result().orElseThrow());
            context.put("armor_after", ItemStack.CODEC.encodeStart(encoding, sourceAfter).result().orElseThrow());
        } catch (RuntimeException error) {
            BackpackStorage.hold(player, BackpackStorage.journal(
                    "legacy_unencodable", beforeStorage, beforeStorage, null), error);
            return;
        }
        // Returns without holding if the attachment or the armour stack changed while the plan was
        // built; a later prepare plans again.
        if (!BackpackStorage.managed(player) || BackpackStorage.peek(player) != beforeStorage
                || player.getItemBySlot(slot) != source || !ItemStack.matches(source, sourceBefore)) return;
        if (!BackpackStorage.beginWrite(player)) return;
        BackpackStorage incomplete = BackpackStorage.journal("legacy_transfer_incomplete",
                beforeStorage, updatedStorage, context);
        try {
            player.setData(ModAttachments.BACKPACK_CONTENTS.get(), incomplete);
            if (!BackpackStorage.managed(player) || BackpackStorage.peek(player) != incomplete
                    || player.getItemBySlot(slot) != source || !ItemStack.matches(source, sourceBefore)) {
                throw new IllegalStateException("legacy transfer changed before source debit");
            }
            // Only the pocket component is copied onto the live stack, so the same object stays in
            // the slot and the identity checks keep holding.
            source.set(ModDataComponents.POCKET_CONTENTS.get(), sourceAfter.get(ModDataComponents.POCKET_CONTENTS.get()));
            if (player.getItemBySlot(slot) != source || !ItemStack.matches(source, sourceAfter)) {
                throw new IllegalStateException("legacy source debit not confirmed");
            }
            player.setData(ModAttachments.BACKPACK_CONTENTS.get(), updatedStorage);
            if (!BackpackStorage.managed(player) || BackpackStorage.peek(player) != updatedStorage
                    || player.getItemBySlot(slot) != source || !ItemStack.matches(source, sourceAfter)) {
                throw new IllegalStateException("legacy target installation not confirmed");
            }
            // Flags the inventory as changed because the armour stack was edited in place.
            player.getInventory().setChanged();
        } catch (RuntimeException error) {
            BackpackStorage.hold(player, incomplete, error);
            throw error;
        } finally {
            BackpackStorage.endWrite(player);
        }
    }

    /**
     * observed means a login, load or clone has been seen, and mayInitialize permits creating an
     * empty backpack. held and ready feed blocked, and lock is the storage recorded by hold.
     * loading is the open LoadFrame. pendingLoad waits for prepare, and loadedObserved is the
     * attachment seen when it was set.
     */
    private static final class Entry {
        /**
         * Weak, so a disconnected player object can be collected; entry() then prunes the entry.
         */
        final WeakReference<ServerPlayer> player;
        boolean observed;
        boolean mayInitialize;
        boolean held;
        boolean ready;
        @Nullable BackpackStorage lock;
        List<ItemStack> heldItems = List.of();
        @Nullable LoadFrame loading;
        @Nullable BackpackStorage pendingLoad;
        @Nullable BackpackStorage loadedObserved;

        Entry(ServerPlayer player) {
            this.player = new WeakReference<>(player);
        }
    }

    /**
     * Snapshot of the context at beginLoad; finishLoad compares it field by field, and level by
     * identity, to decide whether the load is confirmed.
     */
    public static final class LoadFrame {
        private final ServerPlayer player;
        private final Object level;
        private final Thread thread;
        private final UUID uuid;
        private final BackpackStorage before;
        /**
         * Defaults to malformed, so a frame whose read never completes is never taken as absent or
         * valid.
         */
        private BackpackLoadCapture capture = new BackpackLoadCapture(false, null, true);
        private boolean nested;

        private LoadFrame(ServerPlayer player) {
            this.player = player;
            this.level = player.level();
            this.thread = Thread.currentThread();
            this.uuid = player.getUUID();
            // The attachment at load start, used as the prior state in every journal finishLoad
            // writes.
            this.before = BackpackStorage.peek(player);
        }
    }
}
