/*
 * Hooks into ground-package pickup and moves what is left of an item entity's stack into the
 * player's backpack. It plans the transfer on a copy, builds the next storage revision, debits the
 * live entity stack, and then installs the new contents. Before each step it rechecks that the
 * player, the entity, the stack identity and the storage are unchanged. If the debit and the
 * install end up disagreeing, the attempt is journaled through BackpackStorage.hold and an
 * exception is thrown.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.inventory.StackTransferPlan;

import de.ixvenia.dtccore.groundpackage.GroundPackagePickupExtension;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class BackpackGroundPackagePickup {
    private BackpackGroundPackagePickup() {}
    public static void register() {GroundPackagePickupExtension.register(BackpackGroundPackagePickup::insertRemainder);}

    private static void insertRemainder(ServerPlayer player, ItemEntity entity, ItemStack live) {
        ServerLevel level = player.level();
        if (!current(player, level, entity, live)) return;
        BackpackStorage.Snapshot snapshot = BackpackStorage.read(player);
        if (!snapshot.usable()) return;
        BackpackStorage observed = BackpackStorage.peek(player);
        BackpackContentsData old = BackpackStorage.data(observed);
        if (old == null) return;
        // The plan works on a copy of the live stack, so the entity loses nothing until the debit
        // below.
        ItemStack proposal = live.copy();
        StackTransferPlan.MutableSlot source = StackTransferPlan.MutableSlot.unrestricted(proposal);
        List<StackTransferPlan.MutableSlot> target = new ArrayList<>();
        for (ItemStack stack : snapshot.items()) target.add(StackTransferPlan.MutableSlot.unrestricted(stack));
        int accepted = StackTransferPlan.transfer(List.of(source), target, ignored -> true);
        // accepted is the count the plan reports as moved. A value of zero or less means the
        // backpack had no room, and nothing is changed.
        if (accepted <= 0) return;
        List<ItemStack> replacement = target.stream().map(StackTransferPlan.MutableSlot::stack).map(ItemStack::copy).toList();
        final BackpackStorage next;
        try {
            // Building the owned storage before any debit exposes invalid contents or a revision
            // overflow early. Either failure simply abandons the pickup.
            next = BackpackStorage.owned(old.next(replacement), player.registryAccess());
        } catch (RuntimeException invalid) {
            return;
        }
        // Revalidate that nothing changed while the plan was built.
        if (!ItemStack.matches(live, proposal) || BackpackStorage.peek(player) != observed || !snapshot.usable()
                || !current(player, level, entity, live)) return;
        BackpackPickupDebit debit = new BackpackPickupDebit(live, accepted);
        if (!current(player, level, entity, live) || !snapshot.usable() || !debit.debitExact(entity.getItem())) return;
        // If the install is rejected, the debit is refunded. Only a failed refund reaches hold,
        // which always throws, so the code below runs only after a successful install.
        if (!BackpackStorage.replaceExact(player, snapshot, replacement)) {
            if (debit.refundRejected(entity.getItem())) return;
            hold(player, entity, live, observed, next, proposal.getCount(), accepted, "package_rejected_source_changed");
        }
        // confirmExact checks that the entity still holds the debited stack. If it does not, the
        // installed contents and the source disagree and are held for recovery.
        if (!debit.confirmExact(entity.getItem())) {
            hold(player, entity, live, observed, next, proposal.getCount(), accepted, "package_installed_source_changed");
        }
    }

    /**
     * The identity check entity.getItem() == stack and the level comparisons catch an entity whose
     * stack was replaced or that moved. An empty stack means there is nothing left to insert.
     */
    private static boolean current(ServerPlayer player, ServerLevel level, ItemEntity entity, ItemStack stack) {
        return player.level() == level && BackpackStorage.managed(player) && player.isAlive() && !player.isSpectator()
                && entity.isAlive() && entity.level() == level && entity.getItem() == stack && !stack.isEmpty();
    }

    // Journals the inconsistent transfer for recovery and aborts.
    private static void hold(ServerPlayer player, ItemEntity entity, ItemStack stack, BackpackStorage observed,
            BackpackStorage next, int sourceBefore, int accepted, String context) {
        // The detail records the entity, the source counts before and now, whether the entity
        // still holds the same stack, and the storage's current raw form, next to the observed and
        // planned storage. The throw makes sure the caller aborts.
        IllegalStateException failure = new IllegalStateException("Manual package transfer requires recovery: " + context);
        CompoundTag detail = new CompoundTag();
        detail.putString("entity_uuid", entity.getUUID().toString());
        detail.putInt("entity_id", entity.getId());
        detail.putInt("source_before", sourceBefore);
        detail.putInt("accepted", accepted);
        detail.putInt("source_observed", stack.getCount());
        detail.putBoolean("same_source", entity.getItem() == stack);
        CompoundTag observedRaw = BackpackStorage.raw(BackpackStorage.peek(player));
        if (observedRaw != null) detail.put("observed", observedRaw);
        BackpackStorage.hold(player, BackpackStorage.journal(context, observed, next, detail), failure);
        throw failure;
    }
}
