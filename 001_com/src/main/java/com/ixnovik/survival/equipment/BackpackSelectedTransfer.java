/*
 * Carries out cursor moves between a character menu and the player's backpack as exact-state
 * writes. prepare checks that the menu is still open and the backpack snapshot is usable, then
 * builds a Context holding that snapshot, the original storage instance and a proof tag of the
 * expected stacks. Each replace, takeToCursor or returnFromCursor builds a Plan against the
 * Context's current snapshot, rechecks slot and menu, and installs it through
 * BackpackStorage.replaceExact, advancing the snapshot on success. Any outcome that cannot be
 * confirmed goes through hold, which writes one journal lock per Context and returns the exception
 * for the caller to throw.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.menu.DTCCharacterMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Applies backpack slot changes made through a character menu against one validated backpack snapshot.
 */
public final class BackpackSelectedTransfer {

    /** Thrown when a selected transfer cannot be confirmed; the backpack is held for recovery. */
    public static final class UncertainTransfer extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        /**
         * Created only by hold, which passes it to BackpackStorage.hold together with the journal.
         */
        private UncertainTransfer(String reason, @Nullable RuntimeException cause) {
            super(reason, cause);
        }
    }

    private BackpackSelectedTransfer() {}

    /**
     * True for any slot backed by the backpack container, whatever menu owns it.
     */
    public static boolean extra(Slot slot) {
        return slot.container instanceof PlayerBackpackContainer;
    }

    /**
     * The slot must be the very instance in this menu (identity, not equality) and backed by a
     * backpack container, and the menu must still be the open menu of a managed, living,
     * non-spectating player.
     */
    public static boolean accessible(ServerPlayer player, DTCCharacterMenu menu, Slot slot) {
        return current(player, menu, player.level())
                && menu.slots.stream().anyMatch(candidate -> candidate == slot)
                && slot.container instanceof PlayerBackpackContainer storage
                && storage.stillValid(player);
    }

    /** Captures the current backpack snapshot and records the given stacks as proof for a later hold. */
    public static @Nullable Context prepare(ServerPlayer player, DTCCharacterMenu menu, ItemStack... expected) {
        ServerLevel level = player.level();
        // More than eight expected stacks, or a stale menu, gives null instead of a Context.
        if (expected.length > 8 || !current(player, menu, level)) {
            return null;
        }

        // The snapshot read here is the basis for the first plan; storage keeps the installed
        // instance so later identity checks notice any replacement.
        BackpackStorage.Snapshot read = BackpackStorage.read(player);
        if (!read.usable()) {
            return null;
        }
        BackpackStorage storage = BackpackStorage.peek(player);
        try {
            // The expected stacks are copied into a fresh item list with this owner and revision 0
            // and run through owned, so the proof holds them in the same round-tripped tag form as
            // a real backpack.
            ArrayList<ItemStack> items = new ArrayList<>(BackpackContentsData.emptyItems());
            for (int i = 0; i < expected.length; i++) {
                items.set(i, expected[i].copy());
            }
            BackpackStorage encoded = BackpackStorage.owned(
                    new BackpackContentsData(player.getUUID(), 0L, items), player.registryAccess());
            // Rechecked after encoding: if the installed instance changed or the menu closed in
            // between, no Context is issued.
            if (!read.usable() || BackpackStorage.peek(player) != storage || !current(player, menu, level)) {
                return null;
            }
            CompoundTag proof = new CompoundTag();
            proof.putInt("container_id", menu.containerId);
            proof.putInt("value_count", expected.length);
            proof.put("action_values", BackpackStorage.raw(encoded));
            return new Context(player, menu, level, read, storage, proof);
        } catch (RuntimeException refused) {
            return null;
        }
    }

    /**
     * Shared liveness gate: same level as captured, managed player, alive, not spectating, and
     * this menu still open.
     */
    private static boolean current(ServerPlayer player, DTCCharacterMenu menu, ServerLevel level) {
        return player.level() == level && BackpackStorage.managed(player) && player.isAlive()
                && !player.isSpectator() && player.containerMenu == menu;
    }

    public static final class Context {
        private final ServerPlayer player;
        private final DTCCharacterMenu menu;
        private final ServerLevel level;
        private final BackpackStorage original;
        private final CompoundTag proof;
        /**
         * Replaced by the post-write snapshot after each confirmed install; every plan is built
         * from it.
         */
        private BackpackStorage.Snapshot expected;
        /**
         * The encoded state a write was heading to; hold records it in the journal as planned.
         * Starts as original, so a hold before any plan records no change.
         */
        private BackpackStorage lastPlanned;
        /**
         * Once set, current() is false so the Context refuses all further work and hold writes no
         * second journal.
         */
        private boolean held;

        private Context(ServerPlayer player, DTCCharacterMenu menu, ServerLevel level,
                BackpackStorage.Snapshot expected, BackpackStorage original, CompoundTag proof) {
            this.player = player;
            this.menu = menu;
            this.level = level;
            this.expected = expected;
            this.original = original;
            this.lastPlanned = original;
            this.proof = proof;
        }

        private boolean current() {
            return !held && BackpackSelectedTransfer.current(player, menu, level) && expected.usable();
        }

        /**
         * The new list is built from the snapshot rather than from the live slot, and both the
         * live slot and the snapshot entry at that index must match expectedSlot.
         */
        private @Nullable Plan plan(Slot slot, ItemStack expectedSlot, ItemStack next) {
            if (!current() || !accessible(player, menu, slot)
                    || !ItemStack.matches(slot.getItem(), expectedSlot)) {
                return null;
            }
            int index = slot.getContainerSlot();
            // Only indices 0 to 17 are accepted, the eighteen backpack positions.
            if (index < 0 || index >= 18
                    || !ItemStack.matches(expected.item(index), expectedSlot)) {
                return null;
            }
            ArrayList<ItemStack> items = new ArrayList<>(expected.items());
            items.set(index, next.copy());
            BackpackStorage encoded;
            try {
                // Encoding runs here as a dry run with the installed data's next(items), so an
                // encode rejection refuses the plan before anything is written.
                encoded = BackpackStorage.owned(
                        BackpackStorage.data(BackpackStorage.peek(player)).next(items), player.registryAccess());
            } catch (RuntimeException refused) {
                return null;
            }
            // The same checks are repeated after encoding; the plan keeps a copy of expectedSlot
            // and the snapshot it was built on, which install compares by identity.
            return current() && accessible(player, menu, slot)
                    && ItemStack.matches(slot.getItem(), expectedSlot)
                    ? new Plan(slot, expectedSlot.copy(), items, encoded, expected) : null;
        }

        /**
         * False when the plan is refused or install finds the state moved; throws
         * UncertainTransfer when the write may have taken place.
         */
        public boolean replace(Slot slot, ItemStack expectedSlot, ItemStack next) {
            Plan plan = plan(slot, expectedSlot, next);
            return plan != null && install(plan);
        }

        private boolean install(Plan plan) {
            // The snapshot must still be the plan's basis and the slot must still hold the plan's
            // before stack; lastPlanned is set ahead of the write so a held journal names the
            // target state.
            if (!current() || !expected.sameState(plan.basis()) || !accessible(player, menu, plan.slot())
                    || !ItemStack.matches(plan.slot().getItem(), plan.before())) {
                return false;
            }
            lastPlanned = plan.encoded();
            // A confirmed write must advance the revision by exactly one, e.g. 41 to 42; any other
            // value means something else wrote in between.
            long previousRevision = expected.revision();
            try {
                // replaceExact returns false only before calling setData, so nothing is held on
                // that path.
                if (!BackpackStorage.replaceExact(player, expected, plan.items())) {
                    return false;
                }
                BackpackStorage.Snapshot after = BackpackStorage.read(player);
                if (!BackpackSelectedTransfer.current(player, menu, level) || !after.usable()
                        || after.revision() != previousRevision + 1L
                        || !after.contentMatches(plan.items())) {
                    throw new IllegalStateException("selected backpack installation changed");
                }
                expected = after;
                return true;
            } catch (RuntimeException failed) {
                throw hold("selected_write_uncertain", failed);
            }
        }

        /** Empties the backpack slot and puts a copy of its stack on the empty cursor. */
        public boolean takeToCursor(Slot slot, ItemStack expectedSlot) {
            // Only an empty cursor can receive; next is copied from expectedSlot, which plan
            // requires to match the slot's stack.
            if (!current() || !menu.getCarried().isEmpty()) {
                return false;
            }
            ItemStack next = expectedSlot.copy();
            // The claim records one outcome: rejected when nothing was written, removed once the
            // slot is cleared, uncertain on a throw. If issue refuses after the slot was cleared,
            // the item has left the backpack without reaching the cursor, so the backpack is held.
            BackpackEscrowClaim claim = new BackpackEscrowClaim();
            try {
                if (!replace(slot, expectedSlot, ItemStack.EMPTY)) {
                    claim.rejected();
                    return false;
                }
                claim.removed();
                if (!claim.issue(current(), menu.getCarried().isEmpty())) {
                    throw hold("selected_cursor_credit_unconfirmed", null);
                }
                menu.setCarried(next);
                return true;
            } catch (RuntimeException uncertain) {
                // Also catches the UncertainTransfer thrown by install; a second hold writes no
                // new journal and only returns a new exception with this reason.
                claim.uncertain();
                throw hold("selected_cursor_removal_uncertain", uncertain);
            }
        }

        /** Places the exact cursor stack into the empty slot, then clears the cursor only after the backpack write succeeds. */
        public boolean returnFromCursor(Slot slot) {
            // cursor keeps the exact carried instance so later identity checks notice any swap of
            // the carried stack.
            ItemStack cursor = menu.getCarried();
            if (!current() || cursor.isEmpty() || !accessible(player, menu, slot) || !slot.getItem().isEmpty()) {
                return false;
            }
            ItemStack next = cursor.copy();
            Plan plan = plan(slot, ItemStack.EMPTY, next);
            if (plan == null || !current() || menu.getCarried() != cursor || !ItemStack.matches(cursor, next)) {
                return false;
            }
            // lastPlanned and the proof are filled before the cursor is debited, so any hold from
            // here on records the planned slot entry and its index.
            lastPlanned = plan.encoded();
            // Copies the target slot's entry out of the encoded items list into the proof.
            proof.put("cursor_before_return", ((ListTag) BackpackStorage.raw(plan.encoded())
                    .get("items")).get(slot.getContainerSlot()).copy());
            proof.putInt("cursor_return_slot", slot.getContainerSlot());
            // The cursor is debited before the write: if install refuses, refundRejected must
            // restore it, and if install stores, confirmExact must settle it; either failing holds
            // the backpack.
            BackpackPickupDebit debit = new BackpackPickupDebit(cursor, next.getCount());
            if (!current() || menu.getCarried() != cursor || !debit.debitExact(cursor)) {
                return false;
            }
            boolean stored;
            try {
                stored = install(plan);
            } catch (RuntimeException uncertain) {
                throw hold("selected_cursor_return_uncertain", uncertain);
            }
            if (!stored) {
                if (!current() || menu.getCarried() != cursor || !debit.refundRejected(cursor)) {
                    throw hold("selected_cursor_rejection_unconfirmed", null);
                }
                return false;
            }
            if (!current() || menu.getCarried() != cursor || !debit.confirmExact(cursor)) {
                throw hold("selected_cursor_payment_unconfirmed", null);
            }
            // The cursor is cleared only after both the backpack write and the debit are
            // confirmed.
            menu.setCarried(ItemStack.EMPTY);
            return true;
        }

        /**
         * The first call copies the proof, adds the live storage tag as observed, and hands
         * BackpackStorage.hold a journal of original and lastPlanned; later calls only build a new
         * exception.
         */
        public UncertainTransfer hold(String reason, @Nullable RuntimeException cause) {
            UncertainTransfer result = new UncertainTransfer(reason, cause);
            if (!held) {
                held = true;
                CompoundTag context = proof.copy();
                CompoundTag observed = BackpackStorage.raw(BackpackStorage.peek(player));
                if (observed != null) {
                    context.put("observed", observed);
                }
                BackpackStorage.hold(player,
                        BackpackStorage.journal(reason, original, lastPlanned, context), result);
            }
            return result;
        }

        /**
         * basis is compared by identity in install through sameState; before is the slot stack the
         * plan was built against.
         */
        private record Plan(Slot slot, ItemStack before, List<ItemStack> items,
                BackpackStorage encoded, BackpackStorage.Snapshot basis) {}
    }
}
