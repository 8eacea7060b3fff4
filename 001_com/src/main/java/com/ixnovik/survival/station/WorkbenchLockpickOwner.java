/*
 * Runs a server-side queue of timed lockpick crafts tied to a workbench block position, keeping
 * queued jobs and six output slots in a WorkbenchLockpickLedger entry. queue takes payment from
 * the player's inventory and registers the job through CharacterCraftContract calls (Enroll,
 * Issue, ConfirmPayment). serverTick then advances only the first job and delivers each finished
 * unit into the outputs through BeginUnit and CompleteUnit. cancel refunds the remaining inputs
 * into the outputs, and takeOutput or takeOutputToCursor hand stacks back to the player. Every
 * mutation holds the per-position enter/leave guard, re-validates the player, menu, block and
 * owner snapshot between steps, and swaps entries only through compare-style ledger.replace calls.
 * Any failed step marks the job held through hold, and a replaced or missing table retires the
 * entry, which drops its outputs and refunds.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.challenge.ChallengeRuntime;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.util.ComponentPatchView;

import de.calsator.neofab.Bruecke;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
public final class WorkbenchLockpickOwner {
    /**
     * Registry key compared against the block's key in isFurnitureWorkbench, so a second workbench
     * block counts besides the vanilla crafting table.
     */
    private static final Identifier FURNITURE_WORKBENCH = Identifier.fromNamespaceAndPath("b7_furniture", "workbench");
    /**
     * Binary class name matched as a string in workbenchMenuAt, so that menu class is recognised
     * without referring to it directly; the dollar sign marks a nested class.
     */
    private static final String FURNITURE_MENU = "de.ixvenia.dtcfurniture.block.DeviceBlock$WorkbenchMenu";

    /**
     * True only for a non-null holder whose recipe id equals WorkbenchLockpickRules.ID; a null
     * holder gives false.
     */
    public static boolean blocksInstant(RecipeHolder<?> holder) {
        return holder != null && holder.id().identifier().equals(WorkbenchLockpickRules.ID);
    }

    /**
     * Since && binds tighter than ||, this reads as blocksInstant(holder) || (stack non-empty &&
     * stack is the lockpick item). The stack must not be null, because it is dereferenced whenever
     * the holder check fails.
     */
    public static boolean blocksInstant(RecipeHolder<?> holder, ItemStack stack) {
        return blocksInstant(holder) || !stack.isEmpty() && stack.is(ModItems.LOCKPICK.get());
    }

    /**
     * Builds a Request only when the player's open menu is an AbstractCraftingMenu and
     * Request.current passes. The position is stored as an immutable copy, so a mutable position
     * passed by the caller cannot change the ledger key later. Every public entry point treats a
     * null result as a rejection.
     */
    private static Request request(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.level();
        if (!(player.containerMenu instanceof AbstractCraftingMenu menu)) return null;
        Request request = new Request(level, player, position.immutable(), menu);
        return request.current() ? request : null;
    }

    /**
     * True only on the server thread, with the chunk already loaded and a workbench block at the
     * position; see loadedWorkbench.
     */
    private static boolean table(ServerLevel level, BlockPos position) {
        return loadedWorkbench(level, position) != null;
    }

    /**
     * The entry must exist, be neither removed nor retiring, still be reported by the ledger as
     * the same entry at this position, and have a workbench still standing there. Any of these can
     * change between steps, so callers repeat this check around each external call.
     */
    private static boolean live(ServerLevel level, BlockPos position, WorkbenchLockpickLedger ledger,
            WorkbenchLockpickLedger.Entry entry) {
        return entry != null && !entry.removed() && !entry.retiring()
                && ledger.same(position, entry) && table(level, position);
    }

    /**
     * Combines the player and menu checks of the request with ledger liveness of the given entry.
     */
    private static boolean current(Request request, WorkbenchLockpickLedger ledger,
            WorkbenchLockpickLedger.Entry entry) {
        return request.current() && live(request.level(), request.position(), ledger, entry);
    }

    /**
     * Validates the request and job count, resolves the recipe, checks knowledge and owner status,
     * plans the payment, gets a workshop quote and pins it all in a snapshot before entering the
     * ledger guard and calling issue. Returns MISSING when the recipe or the inputs are absent,
     * LOCKED without knowledge, and UNAVAILABLE for every other failure.
     */
    public static QueueResult queue(ServerPlayer player, BlockPos position, int jobCount) {
        Request request = request(player, position);
        if (request == null || !StationQuantityRules.jobCount(jobCount)) return QueueResult.UNAVAILABLE;
        ServerLevel level = request.level();
        BlockPos stored = request.position();
        // Any RuntimeException from the steps below, including those thrown out of issue, is
        // turned into UNAVAILABLE.
        try {
            WorkbenchLockpickRules.Resolved resolved = WorkbenchLockpickRules.resolve(level).orElse(null);
            if (resolved == null) return QueueResult.MISSING;
            if (!WorkbenchLockpickRules.knowledge(player)) return QueueResult.LOCKED;
            // The gate generation is captured first, so queueCurrent can detect a change to gate
            // data during the rest of the call.
            long knowledgeGeneration = KnowledgeRecipeGateManager.generation();
            CharacterCraftContract.Snapshot owner = StationCraftOwnerAccess.read(level, player);
            // Only READY and UNTRACKED owners can proceed; an UNTRACKED owner is enrolled inside
            // issue before the job is issued.
            if (owner.status() != CharacterCraftContract.ReadStatus.READY
                    && owner.status() != CharacterCraftContract.ReadStatus.UNTRACKED) {
                return QueueResult.UNAVAILABLE;
            }
            // The payment plan holds before and after images of the non-equipment inventory. issue
            // applies the after image slot by slot, and only once it has confirmed the inventory
            // still equals the before image.
            StationStackPlan.Payment payment = StationStackPlan.pay(
                    player.getInventory().getNonEquipmentItems(), resolved.view(), jobCount, false).orElse(null);
            if (payment == null) return QueueResult.MISSING;
            StationWorkshopAccess.Quote quote = StationWorkshopAccess.lockpickQuote(
                    level, player, resolved.view(), owner.ownerRevision());
            if (quote == null) return QueueResult.UNAVAILABLE;
            // The snapshot pins the owner, quote, knowledge generation and points, the result and
            // the payment units. These are the values that queueCurrent compares against live
            // state.
            WorkbenchLockpickSnapshot locked = WorkbenchLockpickSnapshot.create(
                    player.getUUID(), quote, knowledgeGeneration, WorkbenchLockpickRules.knowledgePoints(player),
                    resolved.view().result(), payment.units(), level.registryAccess()).orElse(null);
            if (locked == null || !queueCurrent(request, resolved, payment, knowledgeGeneration,
                    locked.knowledgePoints(), quote, owner.ownerRevision())) return QueueResult.UNAVAILABLE;
            // queue is the only caller that passes true here; the other paths pass false and stop
            // when no ledger is returned.
            WorkbenchLockpickLedger ledger = WorkbenchLockpickLedger.get(level, true);
            // enter acts as a per-position guard: false means the position is already entered, and
            // queue then gives up instead of waiting.
            if (ledger == null || !request.current() || !ledger.enter(stored)) return QueueResult.UNAVAILABLE;
            try {
                return issue(request, ledger, resolved, payment, locked, quote, knowledgeGeneration, owner);
            } finally {
                ledger.leave(stored);
                finishRetiring(level, stored, ledger);
            }
        } catch (RuntimeException exception) {
            return QueueResult.UNAVAILABLE;
        }
    }

    /**
     * Re-checks every captured fact: request validity, the gate generation, knowledge and points,
     * that the resolved recipe holder is the very same object, that the inventory still equals the
     * payment's before image, and that the quote is current for the owner revision.
     * request.current is evaluated both first and last, so a menu or block change caused by one of
     * the middle calls is still caught.
     */
    private static boolean queueCurrent(Request request, WorkbenchLockpickRules.Resolved resolved,
            StationStackPlan.Payment payment, long knowledgeGeneration, int knowledgePoints,
            StationWorkshopAccess.Quote quote, long ownerRevision) {
        return request.current()
                && knowledgeGeneration == KnowledgeRecipeGateManager.generation()
                && WorkbenchLockpickRules.knowledge(request.player())
                && knowledgePoints == WorkbenchLockpickRules.knowledgePoints(request.player())
                && WorkbenchLockpickRules.resolve(request.level()).map(
                        current -> current.holder() == resolved.holder()).orElse(false)
                && StationStackPlan.matches(request.player().getInventory().getNonEquipmentItems(), payment.before())
                && StationWorkshopAccess.current(request.level(), request.player(), quote, ownerRevision)
                && request.current();
    }

    /**
     * Has two-phase bookkeeping: the job is issued remotely, exposed in the ledger unpaid, paid
     * from the inventory, marked paid and held, confirmed remotely, and only then marked ready.
     * The owner snapshot is compared with a fresh read before each contract call, so a concurrent
     * change causes a rejection instead of acting on stale revisions.
     */
    private static QueueResult issue(Request request, WorkbenchLockpickLedger ledger,
            WorkbenchLockpickRules.Resolved resolved, StationStackPlan.Payment payment,
            WorkbenchLockpickSnapshot locked, StationWorkshopAccess.Quote quote, long knowledgeGeneration,
            CharacterCraftContract.Snapshot owner) {
        ServerLevel level = request.level();
        ServerPlayer player = request.player();
        BlockPos position = request.position();
        // create returns the position's entry; it is checked for liveness right away, because it
        // may be removed or retiring.
        WorkbenchLockpickLedger.Entry rawEntry = ledger.create(level, position);
        if (!current(request, ledger, rawEntry)) return QueueResult.UNAVAILABLE;
        // At most four jobs can wait at one station; with four already queued the call returns
        // QUEUE_FULL before any contract call.
        if (rawEntry.jobs().size() >= 4) return QueueResult.QUEUE_FULL;
        if (!queueCurrent(request, resolved, payment, knowledgeGeneration, locked.knowledgePoints(),
                quote, owner.ownerRevision()) || !owner.equals(StationCraftOwnerAccess.read(level, player))) {
            return QueueResult.UNAVAILABLE;
        }
        // From here current tracks the latest owner snapshot, which is the enrolled one when
        // enrollment happens.
        CharacterCraftContract.Snapshot current = owner;
        if (current.status() == CharacterCraftContract.ReadStatus.UNTRACKED) {
            // Enrollment must commit and yield a READY snapshot; otherwise nothing has been issued
            // and the call just returns UNAVAILABLE.
            CharacterCraftContract.Result enrolled = StationCraftOwnerAccess.call(
                    level, player, current, new CharacterCraftContract.Enroll(
                            StationCraftOwnerAccess.revisions(current)));
            if (enrolled.code() != CharacterCraftContract.Code.COMMITTED
                    || enrolled.snapshot().status() != CharacterCraftContract.ReadStatus.READY) {
                return QueueResult.UNAVAILABLE;
            }
            current = enrolled.snapshot();
        }
        if (!current(request, ledger, rawEntry) || !queueCurrent(request, resolved, payment, knowledgeGeneration,
                locked.knowledgePoints(), quote, current.ownerRevision())
                || !current.equals(StationCraftOwnerAccess.read(level, player))) return QueueResult.UNAVAILABLE;
        // Terms bind the station, dimension and position to this recipe id, the unit count taken
        // from the payment plan, and the input and output digests of the snapshot.
        CharacterCraftContract.Terms terms = new CharacterCraftContract.Terms(
                rawEntry.station(), rawEntry.dimension(), rawEntry.position(), 1,
                WorkbenchLockpickRules.ID.toString(), payment.units().size(),
                locked.inputDigest(), locked.outputDigest());
        boolean[] changed = new boolean[payment.before().size()];
        for (int slot = 0; slot < changed.length; slot++) {
            changed[slot] = !ItemStack.matches(payment.before().get(slot), payment.after().get(slot));
        }
        if (!current(request, ledger, rawEntry) || !queueCurrent(request, resolved, payment, knowledgeGeneration,
                locked.knowledgePoints(), quote, current.ownerRevision())) return QueueResult.UNAVAILABLE;
        CharacterCraftContract.Result issued = StationCraftOwnerAccess.call(level, player, current,
                new CharacterCraftContract.Issue(StationCraftOwnerAccess.revisions(current), terms));
        if (issued.code() != CharacterCraftContract.Code.COMMITTED
                || issued.snapshot().status() != CharacterCraftContract.ReadStatus.READY) return QueueResult.UNAVAILABLE;
        // The issued job is taken as the last job in tracking. It must belong to this player,
        // carry exactly these terms, have zero completed units and be in PAYMENT_PENDING,
        // otherwise the call rejects.
        CharacterCraftContract.Tracking tracking = issued.snapshot().tracking().orElseThrow();
        CharacterCraftContract.Job owned = tracking.jobs().getLast();
        if (!tracking.player().equals(player.getUUID()) || !owned.terms().equals(terms)
                || owned.completedUnits() != 0 || owned.phase() != CharacterCraftContract.Phase.PAYMENT_PENDING) {
            return QueueResult.UNAVAILABLE;
        }
        // Evidence is keyed by the tracking epoch and the sequence of the issued job, and it
        // travels with the ledger snapshot from here on.
        StationCraftEvidence held = new StationCraftEvidence(new CharacterCraftContract.Key(
                tracking.epoch(), owned.sequence()), owned.jobId(), terms, 0, false, true);
        // paid and complete decide the cleanup in the finally block: unpaid jobs are aborted
        // remotely, and paid or abort-failed jobs are held.
        boolean paid = false;
        boolean complete = false;
        try {
            if (!current(request, ledger, rawEntry) || !queueCurrent(request, resolved, payment, knowledgeGeneration,
                    locked.knowledgePoints(), quote, issued.snapshot().ownerRevision())
                    || !issued.snapshot().equals(StationCraftOwnerAccess.read(level, player))) {
                return QueueResult.UNAVAILABLE;
            }
            // The unpaid job enters the ledger before the inventory is touched, so the ledger
            // already records the job by the time items are taken.
            WorkbenchLockpickSnapshot recovered = locked.withCraft(held);
            List<WorkbenchLockpickSnapshot> jobs = new ArrayList<>(rawEntry.jobs());
            jobs.add(recovered);
            WorkbenchLockpickLedger.Entry exposed = rawEntry.jobs(jobs);
            if (!ledger.replace(position, rawEntry, exposed)) return QueueResult.UNAVAILABLE;
            rawEntry = exposed;
            if (!current(request, ledger, rawEntry)) return QueueResult.UNAVAILABLE;
            NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
            // The inventory must still equal the before image; a change here leaves paid false, so
            // cleanup aborts the job instead of holding it.
            if (!StationStackPlan.matches(items, payment.before())) return QueueResult.UNAVAILABLE;
            // paid is set before the slots are written, so a failure partway through the writes is
            // held instead of aborted.
            paid = true;
            for (int slot = 0; slot < changed.length; slot++) {
                // Copies are written, so the plan's stacks are never shared with the live
                // inventory.
                if (changed[slot]) items.set(slot, payment.after().get(slot).copy());
            }
            // Verifies that the inventory now equals the after image, with liveness checked on
            // both sides of that comparison.
            if (!current(request, ledger, rawEntry) || !StationStackPlan.matches(items, payment.after())
                    || !current(request, ledger, rawEntry)) return QueueResult.UNAVAILABLE;
            // The local job is recorded as paid but still held until the contract confirms payment
            // and moves the job to READY.
            held = held.paidAndHeld();
            WorkbenchLockpickSnapshot retained = locked.withCraft(held);
            WorkbenchLockpickLedger.Entry paidEntry = replaceJob(rawEntry, held.jobId(), retained);
            if (!ledger.replace(position, rawEntry, paidEntry)) return QueueResult.UNAVAILABLE;
            rawEntry = paidEntry;
            // Marks the inventory dirty only after the paid state is stored in the ledger.
            player.getInventory().setChanged();
            if (!current(request, ledger, rawEntry)) return QueueResult.UNAVAILABLE;
            CharacterCraftContract.Result confirmed = StationCraftOwnerAccess.call(level, player,
                    issued.snapshot(), new CharacterCraftContract.ConfirmPayment(
                            StationCraftOwnerAccess.revisions(issued.snapshot()), held.key(), terms.inputsDigest()));
            // Both the contract and the ledger must agree before the job becomes ready; a failure
            // here holds the job, because the items are already taken.
            if (confirmed.code() != CharacterCraftContract.Code.COMMITTED
                    || !StationCraftOwnerAccess.at(confirmed.snapshot(), player.getUUID(), held,
                            CharacterCraftContract.Phase.READY) || !current(request, ledger, rawEntry)) {
                return QueueResult.UNAVAILABLE;
            }
            WorkbenchLockpickSnapshot ready = locked.withCraft(held.ready());
            if (!ledger.replace(position, rawEntry, replaceJob(rawEntry, held.jobId(), ready))) {
                return QueueResult.UNAVAILABLE;
            }
            // complete is set only after the ready entry is stored, so the finally block leaves a
            // fully queued job alone.
            complete = true;
            return QueueResult.QUEUED;
        } finally {
            if (!complete) {
                if (!paid) {
                    // An unpaid job is aborted remotely. The local record is removed only when the
                    // abort commits, otherwise it is held so the two sides stay consistent.
                    CharacterCraftContract.Result aborted = StationCraftOwnerAccess.call(level, player, issued.snapshot(),
                            new CharacterCraftContract.AbortUnpaid(
                                    StationCraftOwnerAccess.revisions(issued.snapshot()), held.key()));
                    if (aborted.code() == CharacterCraftContract.Code.COMMITTED) {
                        removeUnpaid(ledger, level, position, held.jobId());
                    } else {
                        hold(ledger, level, position, player, held);
                    }
                } else {
                    hold(ledger, level, position, player, held);
                }
            }
        }
    }

    /**
     * Copies the job list, finds the job whose evidence has the given jobId, and either removes it
     * (null replacement) or swaps it in, returning a new entry. Every ledger job must carry craft
     * evidence, since orElseThrow is called on each one inspected. A missing job throws
     * IllegalStateException.
     */
    private static WorkbenchLockpickLedger.Entry replaceJob(WorkbenchLockpickLedger.Entry entry,
            UUID jobId, WorkbenchLockpickSnapshot replacement) {
        List<WorkbenchLockpickSnapshot> jobs = new ArrayList<>(entry.jobs());
        for (int index = 0; index < jobs.size(); index++) {
            if (jobs.get(index).craft().orElseThrow().jobId().equals(jobId)) {
                if (replacement == null) {
                    jobs.remove(index);
                } else {
                    jobs.set(index, replacement);
                }
                return entry.jobs(jobs);
            }
        }
        throw new IllegalStateException("Lost exact local job");
    }

    /**
     * Removes the job only while it is still present and unpaid; a job already marked paid is
     * kept. The result of replace is ignored.
     */
    private static void removeUnpaid(WorkbenchLockpickLedger ledger, ServerLevel level, BlockPos position,
            UUID jobId) {
        WorkbenchLockpickLedger.Entry entry = ledger.read(level, position);
        if (entry == null || entry.removed()) return;
        WorkbenchLockpickSnapshot job = entry.jobs().stream()
                .filter(candidate -> candidate.craft().orElseThrow().jobId().equals(jobId))
                .findFirst().orElse(null);
        if (job == null || job.craft().orElseThrow().paid()) return;
        ledger.replace(position, entry, replaceJob(entry, jobId, null));
    }

    /**
     * Marks the local job held when the entry and job still exist, then always passes the evidence
     * to StationCraftOwnerAccess.hold, even when the local job is gone.
     */
    private static void hold(WorkbenchLockpickLedger ledger, ServerLevel level, BlockPos position,
            ServerPlayer player, StationCraftEvidence evidence) {
        WorkbenchLockpickLedger.Entry entry = ledger.read(level, position);
        if (entry != null && !entry.removed()) {
            WorkbenchLockpickSnapshot job = entry.jobs().stream()
                    .filter(candidate -> candidate.craft().orElseThrow().jobId().equals(evidence.jobId()))
                    .findFirst().orElse(null);
            if (job != null) {
                ledger.replace(position, entry, replaceJob(entry, evidence.jobId(), job.withCraft(
                        job.craft().orElseThrow().hold())));
            }
        }
        StationCraftOwnerAccess.hold(level, player, evidence);
    }

    /**
     * Runs only on the server thread. For each ledger entry it repeats holds for removed entries,
     * completes retiring ones, skips unloaded chunks, retires entries whose block is no longer a
     * workbench, and ticks the rest when the ledger reports them advanced for this game time and
     * the tick rate is normal.
     */
    public static void serverTick(MinecraftServer server) {
        if (!server.isSameThread()) return;
        for (ServerLevel level : server.getAllLevels()) {
            WorkbenchLockpickLedger ledger = WorkbenchLockpickLedger.get(level, false);
            if (ledger == null) continue;
            for (WorkbenchLockpickLedger.Entry snapshot : ledger.records(level)) {
                // The entry stores its position as a packed long, which BlockPos.of unpacks.
                BlockPos position = BlockPos.of(snapshot.position());
                if (snapshot.removed()) {
                    holdRemoved(level, snapshot);
                    continue;
                }
                if (snapshot.retiring()) {
                    finishRetiring(level, position, ledger);
                    continue;
                }
                // getChunkNow does not load chunks, so jobs in unloaded chunks pause. The shift by
                // 4 gives chunk coordinates, for example x = 35 becomes 2 and x = -1 becomes -1,
                // because the shift is arithmetic.
                LevelChunk chunk = level.getChunkSource().getChunkNow(
                        position.getX() >> 4, position.getZ() >> 4);
                if (chunk == null) continue;
                if (!isWorkbench(chunk.getBlockState(position))) {
                    // The block is gone, so the entry is retired and its items dropped right away
                    // if possible; otherwise later ticks retry finishRetiring.
                    ledger.retire(level, position);
                    finishRetiring(level, position, ledger);
                    continue;
                }
                if (ledger.advanced(snapshot, level.getGameTime())
                        && level.tickRateManager().runsNormally() && ledger.enter(position)) {
                    try {
                        tick(level, position, ledger);
                    } catch (RuntimeException exception) {
                        WorkbenchLockpickLedger.Entry current = ledger.read(level, position);
                        if (current != null && !current.removed() && !current.jobs().isEmpty()) {
                            WorkbenchLockpickSnapshot job = current.jobs().getFirst();
                            ServerPlayer player = server.getPlayerList().getPlayer(job.owner());
                            if (player != null) {
                                StationCraftEvidence evidence = job.craft().orElseThrow();
                                hold(ledger, level, position, player, evidence);
                            }
                        }
                    } finally {
                        ledger.leave(position);
                        finishRetiring(level, position, ledger);
                    }
                }
            }
        }
    }

    /**
     * Only the first queued job makes progress, by one step per advanced tick, and it delivers on
     * the same tick its progress reaches time. For example, with time 3 and progress 2, progress
     * becomes 3 and deliver runs at once. Jobs whose owner is offline or not current simply wait.
     */
    private static void tick(ServerLevel level, BlockPos position, WorkbenchLockpickLedger ledger) {
        WorkbenchLockpickLedger.Entry entry = ledger.read(level, position);
        if (!live(level, position, ledger, entry) || entry.jobs().isEmpty()) return;
        WorkbenchLockpickSnapshot job = entry.jobs().getFirst();
        StationCraftEvidence evidence = job.craft().orElseThrow();
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(job.owner());
        if (player == null || !StationCraftOwnerAccess.current(level, player)) return;
        CharacterCraftContract.Snapshot owner = StationCraftOwnerAccess.read(level, player);
        // An unpaid, held or finished job, or one the contract does not show as READY, is held
        // instead of advanced.
        if (!evidence.paid() || evidence.held() || job.remaining() == 0
                || !StationCraftOwnerAccess.at(owner, player.getUUID(), evidence, CharacterCraftContract.Phase.READY)) {
            hold(ledger, level, position, player, evidence);
            return;
        }
        if (job.progress() < job.time()) {
            WorkbenchLockpickSnapshot advanced = job.progress(job.progress() + 1);
            WorkbenchLockpickLedger.Entry run = replaceJob(entry, evidence.jobId(), advanced);
            // The liveness and owner snapshot are checked again after building the new entry, and
            // replace fails if the entry changed meanwhile, in which case the step is just retried
            // on a later tick.
            if (!live(level, position, ledger, entry) || !owner.equals(StationCraftOwnerAccess.read(level, player))
                    || !ledger.replace(position, entry, run)) return;
            entry = run;
            job = advanced;
            if (job.progress() < job.time()) return;
        }
        deliver(level, position, ledger, entry, player, job);
    }

    /**
     * Delivers one unit: it plans the outputs with the result added, opens a unit attempt with
     * BeginUnit, stores the running entry with the new outputs, commits with CompleteUnit, then
     * removes the job or returns it to ready. The ledger is written only after BeginUnit commits,
     * and its checks ensure the outputs still equal the list the plan was built from.
     */
    private static void deliver(ServerLevel level, BlockPos position, WorkbenchLockpickLedger ledger,
            WorkbenchLockpickLedger.Entry beforeEntry, ServerPlayer player, WorkbenchLockpickSnapshot beforeJob) {
        StationCraftEvidence beforeCraft = beforeJob.craft().orElseThrow();
        List<ItemStack> oldOutputs = beforeEntry.outputs();
        List<ItemStack> newOutputs = StationStackPlan.insert(
                oldOutputs, List.of(beforeJob.result()), WorkbenchLockpickLedger::limit).orElse(null);
        // When the outputs have no room, this returns before the try block, so the job is not held
        // and delivery is tried again on the next tick.
        if (newOutputs == null) return;
        StationCraftEvidence running = beforeCraft.attemptingUnit();
        WorkbenchLockpickSnapshot runningJob = beforeJob.withCraft(running);
        WorkbenchLockpickLedger.Entry runningEntry = replaceJob(beforeEntry.output(
                newOutputs, level.registryAccess()), beforeCraft.jobId(), runningJob);
        CharacterCraftContract.Snapshot owner = StationCraftOwnerAccess.read(level, player);
        if (!live(level, position, ledger, beforeEntry)
                || !StationStackPlan.matches(beforeEntry.outputs(), oldOutputs)
                || !StationCraftOwnerAccess.at(owner, player.getUUID(), beforeCraft,
                CharacterCraftContract.Phase.READY)) return;
        boolean commit = false;
        try {
            CharacterCraftContract.Result begin = StationCraftOwnerAccess.call(level, player, owner,
                    new CharacterCraftContract.BeginUnit(StationCraftOwnerAccess.revisions(owner), beforeCraft.key()));
            if (begin.code() != CharacterCraftContract.Code.COMMITTED || !StationCraftOwnerAccess.at(begin.snapshot(),
                    player.getUUID(), beforeCraft, CharacterCraftContract.Phase.APPLYING)) return;
            CharacterCraftContract.Attempt attempt = StationCraftOwnerAccess.job(begin.snapshot(), player.getUUID(),
                    beforeCraft).orElseThrow().attempt().orElseThrow();
            // The attempt must be a UNIT attempt for exactly the next unit, that is, its unit
            // index equals the completed count, and the owner must not have changed since
            // BeginUnit.
            if (attempt.kind() != CharacterCraftContract.AttemptKind.UNIT || attempt.unit() != beforeCraft.completed()
                    || !live(level, position, ledger, beforeEntry)
                    || !StationStackPlan.matches(beforeEntry.outputs(), oldOutputs)
                    || !live(level, position, ledger, beforeEntry)
                    || !begin.snapshot().equals(StationCraftOwnerAccess.read(level, player))) return;
            if (!ledger.replace(position, beforeEntry, runningEntry)
                    || !live(level, position, ledger, runningEntry)
                    || !StationStackPlan.matches(runningEntry.outputs(), newOutputs)
                    || !live(level, position, ledger, runningEntry)
                    || !StationCraftOwnerAccess.current(level, player)) return;
            CharacterCraftContract.Result completed = StationCraftOwnerAccess.call(level, player,
                    begin.snapshot(), new CharacterCraftContract.CompleteUnit(
                            StationCraftOwnerAccess.revisions(begin.snapshot()), beforeCraft.key(), attempt,
                            beforeCraft.terms().outputDigest(), beforeJob.result().getCount()));
            // completed checks that the contract result matches the running evidence; only then is
            // the local job advanced.
            if (!StationCraftOwnerAccess.completed(completed, player.getUUID(), running)
                    || !live(level, position, ledger, runningEntry)) return;
            // When the completed count recorded in running equals the unit count in the terms, the
            // job is removed; for example, with 2 units and 2 completed, next is null. Otherwise
            // the job returns to ready for its next unit.
            WorkbenchLockpickSnapshot next = running.completed() == running.terms().units()
                    ? null : beforeJob.withCraft(running.ready());
            if (!ledger.replace(position, runningEntry, replaceJob(runningEntry, beforeCraft.jobId(), next))) return;
            commit = true;
            // The challenge hook fires only after the ledger commit, so a failed delivery never
            // counts as a craft.
            ChallengeRuntime.stationCrafted(player, beforeJob.result());
        } finally {
            // Any failure after BeginUnit was attempted, including exceptions, holds the job so
            // the contract and ledger can be reconciled.
            if (!commit) hold(ledger, level, position, player, beforeCraft);
        }
    }

    /**
     * Only the job's owner can cancel, and only a paid job that is not held and has remaining
     * units. The refund goes into the station's outputs, not the inventory, through BeginCancel, a
     * ledger swap to the cancelling entry, and ConfirmCancel. A true result means the job was
     * removed from the ledger.
     */
    public static boolean cancel(ServerPlayer player, BlockPos position, UUID station, UUID jobId) {
        Request request = request(player, position);
        if (request == null) return false;
        ServerLevel level = request.level();
        BlockPos stored = request.position();
        WorkbenchLockpickLedger ledger = WorkbenchLockpickLedger.get(level, false);
        if (ledger == null || !ledger.enter(stored)) return false;
        try {
            WorkbenchLockpickLedger.Entry entry = ledger.read(level, stored);
            if (!current(request, ledger, entry) || !entry.station().equals(station)) return false;
            WorkbenchLockpickSnapshot job = entry.jobs().stream()
                    .filter(candidate -> candidate.owner().equals(player.getUUID())
                    && candidate.craft().orElseThrow().jobId().equals(jobId))
                    .findFirst().orElse(null);
            if (job == null) return false;
            StationCraftEvidence evidence = job.craft().orElseThrow();
            if (!evidence.paid() || evidence.held() || job.remaining() == 0) return false;
            List<ItemStack> oldOutputs = entry.outputs();
            List<ItemStack> newOutputs = StationStackPlan.insert(
                    oldOutputs, job.refund(), WorkbenchLockpickLedger::limit).orElse(null);
            // Cancellation is refused when the refund does not fit into the output slots.
            if (newOutputs == null) return false;
            StationCraftEvidence cancelling = evidence.attemptingRefund();
            WorkbenchLockpickLedger.Entry cancellingEntry = replaceJob(entry.output(
                    newOutputs, level.registryAccess()), jobId, job.withCraft(cancelling));
            CharacterCraftContract.Snapshot owner = StationCraftOwnerAccess.read(level, player);
            if (!current(request, ledger, entry) || !StationCraftOwnerAccess.at(owner, player.getUUID(), evidence,
                    CharacterCraftContract.Phase.READY)) return false;
            boolean completed = false;
            try {
                CharacterCraftContract.Result begin = StationCraftOwnerAccess.call(level, player, owner,
                        new CharacterCraftContract.BeginCancel(StationCraftOwnerAccess.revisions(owner), evidence.key()));
                if (begin.code() != CharacterCraftContract.Code.COMMITTED || !StationCraftOwnerAccess.at(begin.snapshot(),
                        player.getUUID(), evidence, CharacterCraftContract.Phase.CANCELLING)) return false;
                CharacterCraftContract.Attempt attempt = StationCraftOwnerAccess.job(begin.snapshot(),
                        player.getUUID(), evidence).orElseThrow().attempt().orElseThrow();
                // The attempt must be a CANCEL for the current completed count. The outputs and
                // owner snapshot must be unchanged before the ledger swap, and the new outputs
                // must be present after it.
                if (attempt.kind() != CharacterCraftContract.AttemptKind.CANCEL
                        || attempt.unit() != evidence.completed()
                        || !current(request, ledger, entry) || !StationStackPlan.matches(entry.outputs(), oldOutputs)
                        || !current(request, ledger, entry) || !begin.snapshot().equals(StationCraftOwnerAccess.read(level, player))
                        || !ledger.replace(stored, entry, cancellingEntry)
                        || !current(request, ledger, cancellingEntry)
                        || !StationStackPlan.matches(cancellingEntry.outputs(), newOutputs)
                        || !current(request, ledger, cancellingEntry)) return false;
                CharacterCraftContract.Result confirm = StationCraftOwnerAccess.call(level, player,
                        begin.snapshot(), new CharacterCraftContract.ConfirmCancel(
                                StationCraftOwnerAccess.revisions(begin.snapshot()), evidence.key(), attempt,
                                evidence.terms().inputsDigest(), evidence.terms().units() - evidence.completed()));
                // Confirmation must report zero accepted experience and a cancelled job before the
                // local job is removed.
                if (confirm.code() != CharacterCraftContract.Code.COMMITTED || confirm.acceptedXp() != 0L
                        || !cancelled(confirm, player.getUUID(), evidence)
                        || !current(request, ledger, cancellingEntry)
                        || !ledger.replace(stored, cancellingEntry, replaceJob(cancellingEntry, jobId, null))) return false;
                completed = true;
                return true;
            } finally {
                // Once BeginCancel has been attempted, any failure holds the job instead of
                // leaving it half-cancelled.
                if (!completed) hold(ledger, level, stored, player, evidence);
            }
        } catch (RuntimeException exception) {
            return false;
        } finally {
            ledger.leave(stored);
            finishRetiring(level, stored, ledger);
        }
    }

    /**
     * Accepts a READY snapshot whose tracking belongs to this owner and epoch, and where the job's
     * sequence is either at or below closedThrough or the job is in the CANCELLED phase.
     */
    private static boolean cancelled(CharacterCraftContract.Result result, UUID owner, StationCraftEvidence evidence) {
        return result.snapshot().status() == CharacterCraftContract.ReadStatus.READY
                && result.snapshot().tracking().filter(tracking -> tracking.player().equals(owner)
                        && tracking.epoch().equals(evidence.key().epoch()))
                .map(tracking -> tracking.closedThrough() >= evidence.key().sequence()
                        || StationCraftOwnerAccess.at(result.snapshot(), owner, evidence,
                                CharacterCraftContract.Phase.CANCELLED))
                .orElse(false);
    }

    /**
     * Reads without taking the ledger guard. It returns empty when the request or entry is no
     * longer current, and otherwise lists job progress and held flags with copied outputs.
     */
    public static Optional<View> view(ServerPlayer player, BlockPos position) {
        Request request = request(player, position);
        if (request == null) return Optional.empty();
        WorkbenchLockpickLedger ledger = WorkbenchLockpickLedger.get(request.level(), false);
        if (ledger == null) return Optional.empty();
        WorkbenchLockpickLedger.Entry entry = ledger.read(request.level(), request.position());
        if (!current(request, ledger, entry)) return Optional.empty();
        List<JobView> jobs = entry.jobs().stream()
                .map(job -> new JobView(job.craft().orElseThrow().jobId(), job.owner(),
                        job.time(), job.progress(), job.remaining(), job.craft().orElseThrow().held()))
                .toList();
        return Optional.of(new View(entry.station(), entry.outputs(), jobs));
    }

    /**
     * Removes count items from output slot 0 to 5 when the slot holds at least that many and
     * exactly matches expected, returning the extracted copy. EMPTY signals that nothing was
     * taken. The ledger entry is swapped first, so the caller is responsible for the returned
     * stack.
     */
    public static ItemStack takeOutput(ServerPlayer player, BlockPos position, UUID station,
            int slot, int count, ItemStack expected) {
        Request request = request(player, position);
        if (request == null || slot < 0 || slot >= 6 || count < 1) return ItemStack.EMPTY;
        WorkbenchLockpickLedger ledger = WorkbenchLockpickLedger.get(request.level(), false);
        if (ledger == null || !ledger.enter(request.position())) return ItemStack.EMPTY;
        try {
            WorkbenchLockpickLedger.Entry entry = ledger.read(request.level(), request.position());
            if (!current(request, ledger, entry) || !entry.station().equals(station)) return ItemStack.EMPTY;
            List<ItemStack> oldOutputs = entry.outputs();
            ItemStack stored = oldOutputs.get(slot);
            if (stored.isEmpty() || count > stored.getCount() || !ItemStack.matches(stored, expected)) {
                return ItemStack.EMPTY;
            }
            // For example, 10 stored and count 3 extracts 3 and leaves 7 in the slot.
            ItemStack extracted = stored.copyWithCount(count);
            List<ItemStack> outputs = new ArrayList<>(StationStackPlan.copy(oldOutputs));
            ItemStack remaining = stored.copy();
            remaining.shrink(count);
            outputs.set(slot, remaining);
            WorkbenchLockpickLedger.Entry replacement = entry.output(outputs, request.level().registryAccess());
            if (!current(request, ledger, entry) || !StationStackPlan.matches(entry.outputs(), oldOutputs)
                    || !current(request, ledger, entry)
                    || !ledger.replace(request.position(), entry, replacement)) return ItemStack.EMPTY;
            return extracted;
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        } finally {
            ledger.leave(request.position());
            finishRetiring(request.level(), request.position(), ledger);
        }
    }

    /**
     * REJECTED means nothing changed, COMMITTED means the ledger and cursor were both updated, and
     * HELD means the ledger changed but the resulting cursor could not be confirmed.
     */
    public enum OutputTransfer { REJECTED, COMMITTED, HELD }

    /**
     * Moves output into the menu's carried stack. The helper reports through the two arrays: state
     * carries the combined stack and an independent expected copy, and allocated records that the
     * ledger swap was reached. The expected stacks are copied so that callers cannot change them
     * mid-transfer.
     */
    public static OutputTransfer takeOutputToCursor(ServerPlayer player, BlockPos stationPosition, UUID station,
            int slot, int count, ItemStack expectedSource, ItemStack expectedCursor) {
        Request request = request(player, stationPosition);
        if (request == null || !(request.menu() instanceof CraftingMenu menu) || station == null
                || slot < 0 || slot >= 6 || count < 1
                || expectedSource == null || expectedCursor == null) return OutputTransfer.REJECTED;
        WorkbenchLockpickLedger ledger = WorkbenchLockpickLedger.get(request.level(), false);
        if (ledger == null || !ledger.enter(request.position())) return OutputTransfer.REJECTED;
        ItemStack[] state = {ItemStack.EMPTY, ItemStack.EMPTY};
        boolean[] allocated = {false};
        OutputTransfer result;
        try {
            result = transferOutputToCursor(request, menu, ledger, station, slot, count,
                    expectedSource.copy(), expectedCursor.copy(), allocated, state);
        } catch (RuntimeException exception) {
            // After allocation, an exception may follow a ledger change, so the result is HELD
            // rather than REJECTED.
            result = allocated[0] ? OutputTransfer.HELD : OutputTransfer.REJECTED;
        } finally {
            ledger.leave(request.position());
        }
        try {
            // Cleanup runs outside the guard; if it fails after allocation, the result is
            // downgraded to HELD.
            finishRetiring(request.level(), request.position(), ledger);
        } catch (RuntimeException cleanup) {
            if (allocated[0]) result = OutputTransfer.HELD;
        }
        // A COMMITTED result is confirmed only when the same menu is still open, carrying the very
        // stack that was set, and that stack still equals its snapshot; otherwise HELD.
        if (result == OutputTransfer.COMMITTED && (player.containerMenu != menu
                || menu.getCarried() != state[0]
                || !sameNativeStackState(state[0], state[1]))) {
            return OutputTransfer.HELD;
        }
        return result;
    }

    /**
     * Merges count items from the slot onto the cursor when the items and components match and the
     * sum fits the smaller max stack size. total is a long, so the sum cannot overflow int. For
     * example, a cursor of 60 with max 64 plus count 5 gives 65 and is rejected, while 10 plus 5
     * gives 15.
     */
    private static OutputTransfer transferOutputToCursor(Request request, CraftingMenu menu,
            WorkbenchLockpickLedger ledger, UUID station, int slot, int count,
            ItemStack expectedSource, ItemStack expectedCursor, boolean[] allocated, ItemStack[] state) {
        ServerLevel level = request.level();
        BlockPos position = request.position();
        ServerPlayer player = request.player();
        WorkbenchLockpickLedger.Entry startEntry = ledger.read(level, position);
        if (!current(request, ledger, startEntry) || !startEntry.station().equals(station)) {
            return OutputTransfer.REJECTED;
        }
        List<ItemStack> oldOutputs = startEntry.outputs();
        ItemStack stored = oldOutputs.get(slot);
        ItemStack oldCursor = menu.getCarried();
        ItemStack replayedCursor = oldCursor.copy();
        if (stored.isEmpty() || count > stored.getCount()
                || !ItemStack.matches(stored, expectedSource)
                || !ItemStack.matches(replayedCursor, expectedCursor)) {
            return OutputTransfer.REJECTED;
        }
        ItemStack extracted = stored.copyWithCount(count);
        if (!replayedCursor.isEmpty() && !ItemStack.isSameItemSameComponents(replayedCursor, extracted)) {
            return OutputTransfer.REJECTED;
        }
        int limit = extracted.getMaxStackSize();
        if (!replayedCursor.isEmpty()) limit = Math.min(limit, replayedCursor.getMaxStackSize());
        long total = (long) replayedCursor.getCount() + count;
        if (limit < 1 || total > limit) return OutputTransfer.REJECTED;
        // A non-empty cursor keeps its own components with the new count; isSameItemSameComponents
        // above made them equal to the extracted stack.
        ItemStack replayedCombined = replayedCursor.isEmpty()
                ? extracted.copy() : replayedCursor.copyWithCount((int) total);
        ItemStack expectedResult = replayedCombined.copy();
        var registries = level.registryAccess();
        // The combined stack must survive a save/load round trip unchanged.
        if (!ItemStack.matches(replayedCombined, WorkbenchLockpickSnapshot.stack(
                WorkbenchLockpickSnapshot.stackTag(replayedCombined, registries), registries, false))) {
            return OutputTransfer.REJECTED;
        }

        // The replacement entry is built before the final checks, but nothing is stored until the
        // ledger swap.
        List<ItemStack> outputs = new ArrayList<>(StationStackPlan.copy(oldOutputs));
        ItemStack remaining = stored.copy();
        remaining.shrink(count);
        outputs.set(slot, remaining);
        WorkbenchLockpickLedger.Entry replacement = startEntry.output(outputs, registries);

        // The limit is recomputed, and the combined stack's own max size checked, so a max size
        // that changed in between causes rejection.
        int replacementLimit = extracted.getMaxStackSize();
        if (!replayedCursor.isEmpty()) {
            replacementLimit = Math.min(replacementLimit, replayedCursor.getMaxStackSize());
        }
        if (replacementLimit != limit || replayedCombined.getMaxStackSize() < total
                || !StationStackPlan.matches(startEntry.outputs(), oldOutputs)
                || !ItemStack.matches(menu.getCarried(), replayedCursor)
                || !ItemStack.matches(stored, expectedSource)
                || !current(request, ledger, startEntry)) return OutputTransfer.REJECTED;

        LevelChunk chunk = level.getChunkSource().getChunkNow(
                position.getX() >> 4, position.getZ() >> 4);
        // Last gate before mutation: same menu and level, owner current, chunk loaded with a
        // workbench, the same live entry and station, and the carried stack still the identical
        // object, with unchanged state.
        if (player.containerMenu != menu || player.level() != level
                || !StationCraftOwnerAccess.current(level, player) || chunk == null
                || !isWorkbench(chunk.getBlockState(position)) || !ledger.same(position, startEntry)
                || startEntry.removed() || startEntry.retiring() || !startEntry.station().equals(station)
                || menu.getCarried() != oldCursor || !sameNativeStackState(oldCursor, replayedCursor)
                || !sameNativeStackState(replayedCombined, expectedResult)) return OutputTransfer.REJECTED;

        // state is filled before the swap so the caller can verify the cursor afterwards, even if
        // an exception follows.
        state[0] = replayedCombined;
        state[1] = expectedResult;
        allocated[0] = true;
        // A failed swap changed nothing, so allocation is undone and the transfer is REJECTED.
        if (!ledger.replace(position, startEntry, replacement)) {
            allocated[0] = false;
            return OutputTransfer.REJECTED;
        }
        menu.setCarried(replayedCombined);
        // HELD is returned when the menu does not keep the exact stack just set.
        return menu.getCarried() == replayedCombined ? OutputTransfer.COMMITTED : OutputTransfer.HELD;
    }

    /**
     * Requires the same item holder object and count, and patches of equal size where every entry
     * of the right patch is also patched on the left with the same presence.
     */
    private static boolean sameNativeStackState(ItemStack left, ItemStack right) {
        if (left.typeHolder() != right.typeHolder() || left.getCount() != right.getCount()) return false;
        DataComponentPatch leftPatch = left.getComponentsPatch();
        DataComponentPatch rightPatch = right.getComponentsPatch();
        if (leftPatch.size() != rightPatch.size()) return false;
        // Patched component values are compared by identity, not by equality.
        for (Map.Entry<?, ?> entry : ComponentPatchView.entries(rightPatch)) {
            DataComponentType<?> type = (DataComponentType<?>) entry.getKey();
            // null marks a type that the left patch does not patch at all; Optional.empty means
            // the patch removes the component.
            Optional<?> patched = Bruecke.patch_isPatched(leftPatch, type)
                    ? Optional.ofNullable(Bruecke.patch_get(leftPatch, type)) : null;
            Optional<?> expected = (Optional<?>) entry.getValue();
            if (patched == null || patched.isPresent() != expected.isPresent()
                    || patched.isPresent() && patched.orElseThrow() != expected.orElseThrow()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retires the entry when a workbench block is replaced by a different block. It runs only on
     * the server thread, for a chunk in this level that covers the position and already holds
     * exactly newState.
     */
    public static void tableReplaced(ServerLevel level, LevelChunk chunk, BlockPos position,
            BlockState oldState, BlockState newState) {
        if (!level.getServer().isSameThread() || !workbenchReplaced(oldState, newState)
                || chunk == null || chunk.getLevel() != level
                || chunk.getPos().x() != position.getX() >> 4
                || chunk.getPos().z() != position.getZ() >> 4
                || chunk.getBlockState(position) != newState) return;
        WorkbenchLockpickLedger ledger = WorkbenchLockpickLedger.get(level, false);
        if (ledger != null) {
            ledger.retire(level, position);
            finishRetiring(level, position, ledger);
        }
    }

    /**
     * Completes retirement under the ledger guard when the chunk is loaded. It gathers the outputs
     * plus every job's refund, swaps in the removed entry, then drops the items at the block
     * centre and holds the owners. Swapping first means a failed replace drops nothing, and a
     * second call finds the entry removed and drops nothing again.
     */
    private static void finishRetiring(ServerLevel level, BlockPos position, WorkbenchLockpickLedger ledger) {
        if (!level.getServer().isSameThread() || !ledger.enter(position)) return;
        try {
            WorkbenchLockpickLedger.Entry entry = ledger.read(level, position);
            if (entry == null || entry.removed() || !entry.retiring()) return;
            if (level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) == null) {
                return;
            }
            List<ItemStack> drops = new ArrayList<>(entry.outputs());
            entry.jobs().forEach(job -> drops.addAll(job.refund()));
            WorkbenchLockpickLedger.Entry removed = entry.removedEntry();
            if (!ledger.replace(position, entry, removed)) return;
            for (ItemStack stack : drops) {
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, position.getX() + 0.5, position.getY() + 0.5,
                            position.getZ() + 0.5, stack.copy());
                }
            }
            holdRemoved(level, removed);
        } catch (RuntimeException exception) {
            // The entry stays retiring; the server tick retries it.
        } finally {
            ledger.leave(position);
        }
    }

    /**
     * Passes each job's evidence to StationCraftOwnerAccess.hold for owners who are online;
     * offline owners are skipped, and serverTick repeats this for removed entries.
     */
    private static void holdRemoved(ServerLevel level, WorkbenchLockpickLedger.Entry entry) {
        for (WorkbenchLockpickSnapshot job : entry.jobs()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(job.owner());
            if (player != null) StationCraftOwnerAccess.hold(level, player, job.craft().orElseThrow());
        }
    }

    /**
     * Compares the block's registry key with FURNITURE_WORKBENCH.
     */
    private static boolean isFurnitureWorkbench(BlockState state) {
        return FURNITURE_WORKBENCH.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * Accepts the vanilla crafting table or the FURNITURE_WORKBENCH block.
     */
    private static boolean isWorkbench(BlockState state) {
        return state.is(Blocks.CRAFTING_TABLE) || isFurnitureWorkbench(state);
    }

    /**
     * True only when the old block was a workbench and the block type changed; a state change
     * within the same block does not count.
     */
    public static boolean workbenchReplaced(BlockState oldState, BlockState newState) {
        return isWorkbench(oldState) && oldState.getBlock() != newState.getBlock();
    }

    /**
     * For a crafting table, the menu must be exactly CraftingMenu. For the other workbench, the
     * menu must be a direct CraftingMenu subclass named FURNITURE_MENU and nested in that block's
     * class, which ties the menu to the block at the position.
     */
    static boolean workbenchMenuAt(AbstractCraftingMenu menu, ServerLevel level, BlockPos position) {
        BlockState state = loadedWorkbench(level, position);
        if (state == null) return false;
        Class<?> menuType = menu.getClass();
        if (state.is(Blocks.CRAFTING_TABLE)) return menuType == CraftingMenu.class;
        return menuType.getSuperclass() == CraftingMenu.class
                && menuType.getName().equals(FURNITURE_MENU)
                && menuType.getEnclosingClass() == state.getBlock().getClass();
    }

    /**
     * Never loads chunks: hasChunk and getChunkNow only look at loaded ones. Off the server thread
     * it returns null.
     */
    private static BlockState loadedWorkbench(ServerLevel level, BlockPos position) {
        if (!level.getServer().isSameThread()
                || !level.getChunkSource().hasChunk(position.getX() >> 4, position.getZ() >> 4)) return null;
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                position.getX() >> 4, position.getZ() >> 4);
        if (chunk == null) return null;
        BlockState state = chunk.getBlockState(position);
        return isWorkbench(state) ? state : null;
    }

    /**
     * QUEUED means the job was stored as ready, QUEUE_FULL means four jobs are already waiting,
     * MISSING means the recipe or inputs are absent, LOCKED means knowledge is missing, and
     * UNAVAILABLE covers every other rejection.
     */
    public enum QueueResult { QUEUED, QUEUE_FULL, MISSING, LOCKED, UNAVAILABLE }

    /**
     * Per-job display data: remaining is the remaining count reported by the snapshot, and held
     * marks a job that will not advance.
     */
    public record JobView(UUID job, UUID owner, int time, int progress, int remaining, boolean held) {}

    /**
     * The constructor and the outputs accessor both copy the stacks, so holders of a View cannot
     * change the ledger's stacks.
     */
    public record View(UUID station, List<ItemStack> outputs, List<JobView> jobs) {
        public View {
            outputs = StationStackPlan.copy(outputs);
            jobs = List.copyOf(jobs);
        }

        public List<ItemStack> outputs() {
            return StationStackPlan.copy(outputs);
        }
    }

    /**
     * Carries the level, player, immutable position and the menu object captured when the request
     * was made.
     */
    private record Request(ServerLevel level, ServerPlayer player, BlockPos position,
            AbstractCraftingMenu menu) {
        /**
         * Checks owner access, that the open menu is still this exact menu with a 3 by 3 grid of
         * nine input slots, that it matches the workbench at the position, that it is still valid
         * and that it confirms the workbench itself. The first checks are repeated after the
         * dtc$workbenchAt call, so a change made during that call is also caught.
         */
        boolean current() {
            return StationCraftOwnerAccess.current(level, player)
                    && player.containerMenu == menu && menu.getGridWidth() == 3
                    && menu.getGridHeight() == 3 && menu.getInputGridSlots().size() == 9
                    && workbenchMenuAt(menu, level, position) && menu.stillValid(player)
                    && menu instanceof WorkbenchCraftingAccess access
                    && access.dtc$workbenchAt(level, position)
                    && StationCraftOwnerAccess.current(level, player)
                    && player.containerMenu == menu && workbenchMenuAt(menu, level, position)
                    && menu.stillValid(player);
        }
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private WorkbenchLockpickOwner() {}
}
