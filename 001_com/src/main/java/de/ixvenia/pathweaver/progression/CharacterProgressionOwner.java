/*
 * Serializes every server-thread write to a player's character progression attachment, covering
 * activity, tree awards, repair XP, tree purchases, the reset tonic, tree release and legacy
 * adoption at login, migration, missions and crafting. Each writer claims the player's UUID in
 * WRITING, reads the current storage instance, and asks a policy class for the next state. It then
 * re-checks that the player, level, connection, tick and storage identity are unchanged, calls
 * commit, and reads the attachment back by identity to classify the outcome. A write that may have
 * landed but cannot be confirmed puts the UUID into UNCERTAIN_PURCHASES, which blocks all further
 * writes for that player until clearSession. The static maps are plain HashMaps, so every entry
 * point that checks the thread requires the server thread.
 */
package de.ixvenia.pathweaver.progression;

import de.calsator.neofab.zusatz.Zusatz;
import de.ixvenia.dtccore.api.BlockRepairCompletion;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeAwardPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

public final class CharacterProgressionOwner {
    /**
     * Per-player reentrancy guard. Set.add returns false when another writer already holds the
     * UUID, so a nested or concurrent writer is refused instead of interleaving. Every holder
     * removes the UUID in a finally block, except the reset tonic, which keeps it between
     * prepareResetTonic and closeResetTonic.
     */
    private static final Set<UUID> WRITING = new HashSet<>();
    /**
     * Players whose last commit has an unknown outcome. While a UUID is present, isWritablePlayer
     * is false and purchases and tonics report RECOVERY_REQUIRED. Nothing here removes a single
     * entry; only clearSession empties the map.
     */
    private static final Map<UUID, WeakReference<ServerPlayer>> UNCERTAIN_PURCHASES = new HashMap<>();
    /**
     * Per-player mission state. It holds either the in-flight physical attempt started by
     * BeginMissionPhysical, or an uncertain marker that makes missionAuthority and
     * receiptAuthority refuse that same player object.
     */
    private static final Map<UUID, MissionSession> MISSION_SESSIONS = new HashMap<>();
    /**
     * Pre-enrollment adoptions created by a confirmed EnrollMission and consumed by
     * ConfirmPreEnrollment. mission refuses new ones once 4096 entries exist or one is already
     * pending for the player.
     */
    private static final Map<UUID, CharacterMissionAdoption> MISSION_ADOPTIONS = new HashMap<>();
    /**
     * Live craft sessions recorded after a confirmed command that starts live work. They authorize
     * follow-up commands and mark a critical craft as observed rather than in recovery.
     */
    private static final Map<UUID, CharacterCraftLiveSession> CRAFT_SESSIONS = new HashMap<>();
    /**
     * The tonic finish that currently owns the player's WRITING slot, so closeResetTonic releases
     * the slot only for the finish that claimed it.
     */
    private static final Map<UUID, RenewalTonicItem.NativeFinish> RESET_WRITERS = new HashMap<>();
    /**
     * Single shared empty instance returned by ranks and used as the migration input when no
     * legacy ranks exist, so callers must not modify it.
     */
    private static final ProgressionData EMPTY_RANKS = new ProgressionData();

    private CharacterProgressionOwner() {}

    /**
     * Reads the attachment directly, with no thread check and no writability check, so it also
     * works for a replaced or held player.
     */
    public static Optional<CharacterOwnerData> view(Player player) {
        CharacterProgressionStorage storage = player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
        return storage == null ? Optional.empty() : storage.ownerData();
    }

    /**
     * Same read as view, but through existing, so it returns empty for a stale or held player and
     * throws off the server thread.
     */
    public static Optional<CharacterTreeOwnerData> treeView(ServerPlayer player) {
        CharacterProgressionStorage storage = existing(player);
        return storage == null ? Optional.empty() : storage.treeOwnerData();
    }

    /**
     * Returns null rather than the attachment when the player is not current or is held, so
     * callers treat such a player as having no storage.
     */
    static CharacterProgressionStorage existing(ServerPlayer player) {
        requireThread(player);
        return isWritablePlayer(player)
                ? Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get())
                : null;
    }

    /**
     * Returns state only when a commitActivity call would get past its admission checks: the
     * player is writable, no writer is active and no mission recovery is pending.
     */
    static Optional<CharacterTreeOwnerData> activityState(ServerPlayer player) {
        requireThread(player);
        if (!isWritablePlayer(player) || WRITING.contains(player.getUUID())
                || purchaseMissionAdmission(missionSnapshot(player)).isPresent()) return Optional.empty();
        CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
        return current == null ? Optional.empty() : current.treeOwnerData();
    }

    /**
     * Compare-and-set on the activity part of the tree: the write happens only if the stored
     * activity still equals expected.
     */
    static ActivityCommit commitActivity(ServerPlayer player, CharacterActivityData expected,
                                         CharacterActivityData next) {
        requireThread(player);
        // The server is captured before the write so the confirmation below can tell whether the
        // player's level moved to another server during the commit.
        MinecraftServer server = player.level().getServer();
        if (!isWritablePlayer(player)) return ActivityCommit.UNAVAILABLE;
        // BUSY means another writer holds the player, which includes a callback from inside a
        // commit on this thread.
        if (!WRITING.add(player.getUUID())) return ActivityCommit.BUSY;
        try {
            if (purchaseMissionAdmission(missionSnapshot(player)).isPresent()) return ActivityCommit.UNAVAILABLE;
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (current == null || current.treeOwnerData().isEmpty()) return ActivityCommit.UNAVAILABLE;
            CharacterTreeOwnerData treeData = current.treeOwnerData().orElseThrow();
            // Optimistic concurrency check. If any other write replaced the activity since the
            // caller read it, nothing is written and UNAVAILABLE tells the caller to re-read.
            if (!treeData.activity().equals(expected)) return ActivityCommit.UNAVAILABLE;
            CharacterProgressionStorage storage = TreeWriterPolicy.validatedTree(treeData.withActivity(next));
            commit(player, current, storage);
            // The write counts as confirmed only when the attachment read back is the exact
            // storage instance that was built; any other instance, or a player who is no longer
            // current, yields UNCONFIRMED.
            return player.level().getServer() == server && server.isSameThread()
                    && isWritablePlayer(player)
                    && Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) == storage
                    ? ActivityCommit.COMMITTED : ActivityCommit.UNCONFIRMED;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Activity commit could not be confirmed for {}", player.getUUID(), e);
            return ActivityCommit.UNCONFIRMED;
        } finally {
            WRITING.remove(player.getUUID());
        }
    }

    /**
     * Awards tree XP of a given kind under a caller-supplied expected revision. It returns empty
     * when nothing could be attempted, or the policy result, which may be unchanged.
     */
    public static Optional<CharacterTreeAwardPolicy.Result> awardTree(
            ServerPlayer player,
            CharacterOwnerData.AwardKind kind,
            java.util.UUID id,
            long amount,
            long expectedRevision
    ) {
        requireThread(player);
        // Repair XP is refused here; it is only awarded through awardRepair, which needs a
        // current, claimable repair receipt.
        if (kind == CharacterOwnerData.AwardKind.REPAIR_CONFIRMED) return Optional.empty();
        if (!isWritablePlayer(player) || player.isSpectator() || !WRITING.add(player.getUUID())) return Optional.empty();
        try {
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (current == null || current.treeOwnerData().isEmpty()) return Optional.empty();
            // A critical craft blocks awards, so craft state is never rewritten underneath an
            // in-progress craft.
            if (craftCritical(current)) return Optional.empty();
            // The amount awarded, and handed to the continuation, is the value B7Todesmalus.tilge
            // returns, not the raw amount argument. The debt is paid only by an award that is
            // admitted and that the policy would take for the raw amount.
            long erased = CharacterTreeAwardPolicy.award(current.treeOwnerData().orElseThrow(), kind, id, amount,
                    expectedRevision).changed() ? B7Todesmalus.tilge(player, amount) : amount;
            CharacterTreeAwardPolicy.Result result = CharacterTreeAwardPolicy.award(
                    current.treeOwnerData().orElseThrow(), kind, id, erased, expectedRevision);
            // An unchanged result is still returned as present, but nothing is written and the
            // continuation does not run.
            if (result.changed()) {
                CharacterProgressionStorage storage = TreeWriterPolicy.validatedTree(result.state());
                commit(player, current, storage);
                try {
                    // Runs only after commit returns. A failure here cannot undo the write, so it
                    // is swallowed, and the award result is still returned.
                    CharacterKillOwnerContinuation.committed(player, kind, id, erased, current, storage);
                } catch (LinkageError | RuntimeException integrationFailure) {
                    // Continuation failures are ignored; the committed award stands.
                }
            }
            return Optional.of(result);
        } finally {
            WRITING.remove(player.getUUID());
        }
    }

    /**
     * Produces a repair view whose owner token captures the exact player, level, connection, game
     * time, storage, legacy data, release proof, projected ranks and ledger. awardRepair later
     * accepts the view only if all of these are still identical.
     */
    static Optional<CharacterProgressionApi.RepairOwnerView> repairOwnerView(ServerPlayer player) {
        requireThread(player);
        if (!isWritablePlayer(player) || WRITING.contains(player.getUUID()) || !player.isAlive()
                || player.hasDisconnected() || player.isSpectator() || player.hasInfiniteMaterials()
                || !(player instanceof CharacterLoadProvenance.Access access)) return Optional.empty();
        CharacterProgressionStorage storage = existing(player);
        ProgressionData legacy = Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get());
        CharacterLoadProvenance.ReleaseObservation proof = access.dtc$characterReleaseObservation();
        // The craft check is done directly, so the mission read uses the variant that skips it.
        if (!missionAuthority(player, storage) || craftCritical(storage)
                || purchaseMissionAdmission(missionSnapshotWithoutCraft(player)).isPresent()) return Optional.empty();
        CharacterSkillRanks.Snapshot ranks = CharacterSkillRankProjection.project(
                player.getUUID(), storage, legacy, proof).orElse(null);
        CharacterProgressionApi.Snapshot ledger = CharacterCoreBridge.snapshotOf(storage).orElse(null);
        // Either projection can be empty; no view is issued without both ranks and ledger.
        if (ranks == null || ledger == null) return Optional.empty();
        RepairOwnerObservation observation = new RepairOwnerObservation(player, player.level(), player.connection,
                player.level().getGameTime(), storage, legacy, proof, ranks, ledger);
        // Re-validates the freshly built token at once, so a view is only handed out if its own
        // recomputation agrees.
        if (!repairObservationCurrent(player, observation)) return Optional.empty();
        return Optional.of(new CharacterProgressionApi.RepairOwnerView(observation, ledger, ranks));
    }

    /**
     * A token stays valid only within the game tick it was taken in, and only while every captured
     * reference is still identical and the proof still authorizes the storage and legacy pair. For
     * example, a view taken at game time 1200 is rejected at 1201 even if no data changed.
     */
    private static boolean repairObservationCurrent(ServerPlayer player,
                                                    RepairOwnerObservation observation) {
        if (player != observation.player() || !isWritablePlayer(player) || !player.isAlive()
                || player.hasDisconnected() || player.isSpectator() || player.hasInfiniteMaterials()
                || player.level() != observation.level() || player.connection == null
                || player.connection != observation.connection() || observation.level().getGameTime() != observation.tick()
                || existing(player) != observation.storage()
                || Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get()) != observation.legacy()
                || !(player instanceof CharacterLoadProvenance.Access access)
                || access.dtc$characterReleaseObservation() != observation.proof()
                || !observation.proof().authorizes(observation.storage(), observation.legacy())) return false;
        // Ranks and ledger are recomputed from the captured storage and compared with equals, so
        // the projection must be deterministic for a token to pass.
        return CharacterSkillRankProjection.project(player.getUUID(), observation.storage(), observation.legacy(),
                observation.proof()).filter(observation.ranks()::equals).isPresent()
                && CharacterCoreBridge.snapshotOf(observation.storage()).filter(observation.ledger()::equals).isPresent();
    }

    /**
     * Awards repair XP for a completed block repair. It returns unavailable before any write, a
     * tree result after a confirmed write, or an amount of 0 with revision -1 when the outcome is
     * unknown or failed.
     */
    static CharacterProgressionApi.AwardResult awardRepair(ServerPlayer player,
                                                           BlockRepairCompletion.Receipt receipt) {
        requireThread(player);
        CharacterProgressionApi.RepairOwnerView view = receipt.observation().view();
        // The view's owner token must be a RepairOwnerObservation built by repairOwnerView for
        // this same player object, and its ranks and ledger must match the view's.
        // receipt.current() is checked before the writer slot is taken.
        if (!(view.ownerToken() instanceof RepairOwnerObservation observation)
                || observation.player() != player || !view.ranks().equals(observation.ranks())
                || !view.ledger().equals(observation.ledger()) || !receipt.current()
                || !WRITING.add(player.getUUID())) return CharacterProgressionApi.AwardResult.unavailable();
        boolean committedAttempt = false;
        try {
            // Because of short-circuiting, receipt.claim() is called only after every other
            // admission check has passed.
            if (!repairObservationCurrent(player, observation)
                    || !missionAuthority(player, observation.storage())
                    || craftCritical(observation.storage())
                    || purchaseMissionAdmission(missionSnapshotWithoutCraft(player)).isPresent()
                    || !receipt.claim()) return CharacterProgressionApi.AwardResult.unavailable();
            // The ledger revision captured in the view is the expected revision, so any write
            // since the view was taken makes the policy refuse or leave the state unchanged.
            CharacterTreeAwardPolicy.Result result = CharacterTreeAwardPolicy.award(
                    observation.storage().treeOwnerData().orElseThrow(), CharacterOwnerData.AwardKind.REPAIR_CONFIRMED,
                    receipt.id(), receipt.baseXp(), observation.ledger().revision());
            if (!result.changed()) return CharacterCoreBridge.treeResult(result);
            CharacterProgressionStorage storage = TreeWriterPolicy.validatedTree(result.state());
            // Second admission pass after preparing, since validatedTree or the policy call could
            // have triggered callbacks that changed the player's state.
            if (!missionAuthority(player, observation.storage()) || craftCritical(observation.storage())
                    || purchaseMissionAdmission(missionSnapshotWithoutCraft(player)).isPresent()
                    || !repairObservationCurrent(player, observation) || !receipt.current()) {
                return CharacterProgressionApi.AwardResult.unavailable();
            }
            // Set before commit so that an exception thrown inside commit is treated as a possible
            // write, not as a failure before the write.
            committedAttempt = true;
            commit(player, observation.storage(), storage);
            // Post-write readback. Any change to level, connection, tick, attachments, mission
            // authority or receipt currency means the write cannot be confirmed, so the player is
            // held and the caller gets repair_unknown_after_commit.
            if (!isWritablePlayer(player) || player.level() != observation.level()
                    || player.connection != observation.connection() || player.hasDisconnected()
                    || !player.isAlive() || observation.level().getGameTime() != observation.tick()
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != storage
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get()) != observation.legacy()
                    || !missionAuthority(player, storage) || !receipt.current()) {
                holdUncertainPurchase(player.getUUID(), new WeakReference<>(player));
                return new CharacterProgressionApi.AwardResult("repair_unknown_after_commit", 0L, -1L);
            }
            return CharacterCoreBridge.treeResult(result);
        } catch (RuntimeException repairFailure) {
            if (committedAttempt) holdUncertainPurchase(player.getUUID(), new WeakReference<>(player));
            LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Repair XP completion not confirmed for {}; never retry", player.getUUID(), repairFailure);
            return new CharacterProgressionApi.AwardResult(committedAttempt
                    ? "repair_unknown_after_commit" : "repair_failed_before_commit", 0L, -1L);
        } finally {
            WRITING.remove(player.getUUID());
        }
    }

    /**
     * Buys a tree node under withPurchaseLock. It returns a committed result with the payment
     * receipt id, a rejection carrying the unchanged data, or an empty result with a code.
     */
    public static CharacterTreePurchasePolicy.Result purchaseTree(
            ServerPlayer player,
            CharacterTreePurchasePolicy.Request request
    ) {
        requireThread(player);
        // isCurrentPlayer is used here instead of isWritablePlayer, so a held player reaches
        // withPurchaseLock and gets RECOVERY_REQUIRED instead of UNAVAILABLE.
        if (!isCurrentPlayer(player) || player.isSpectator()) {
            return CharacterTreePurchasePolicy.Result.empty(CharacterTreePurchasePolicy.Code.UNAVAILABLE);
        }
        return withPurchaseLock(player.getUUID(), () -> {
            Optional<CharacterTreePurchasePolicy.Code> admission = purchaseMissionAdmission(missionSnapshot(player));
            if (admission.isPresent()) return CharacterTreePurchasePolicy.Result.empty(admission.orElseThrow());
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(
                    player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (current == null || current.treeOwnerData().isEmpty()) {
                return CharacterTreePurchasePolicy.Result.empty(CharacterTreePurchasePolicy.Code.UNAVAILABLE);
            }
            CharacterTreeOwnerData data = current.treeOwnerData().orElseThrow();
            // The cheap rejection check runs before prepare, so ordinary refusals never generate a
            // receipt UUID or touch validation.
            Optional<CharacterTreePurchasePolicy.Code> rejection =
                    CharacterTreePurchasePolicy.rejection(data, request);
            if (rejection.isPresent()) {
                return CharacterTreePurchasePolicy.Result.rejected(rejection.orElseThrow(), data);
            }
            CharacterTreePurchasePolicy.Decision decision;
            CharacterProgressionStorage storage;
            try {
                // Each prepared purchase gets a fresh random UUID, used as its payment receipt id.
                decision = CharacterTreePurchasePolicy.prepare(data, request, UUID.randomUUID());
                if (!decision.prepared()) {
                    return CharacterTreePurchasePolicy.Result.rejected(decision.rejection().orElseThrow(), data);
                }
                storage = TreeWriterPolicy.validatedTree(decision.state());
            } catch (RuntimeException purchaseFailure) {
                LoggerFactory.getLogger(CharacterProgressionOwner.class)
                        .error("Tree purchase preparation failed for {}", player.getUUID(), purchaseFailure);
                return CharacterTreePurchasePolicy.Result.rejected(
                        CharacterTreePurchasePolicy.Code.FAILED_BEFORE_COMMIT, data);
            }
            // Last identity check before writing: if any other writer replaced the attachment, the
            // prepared state is discarded.
            if (!isWritablePlayer(player)
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get())
                    != current) {
                return CharacterTreePurchasePolicy.Result.empty(
                        CharacterTreePurchasePolicy.Code.FAILED_BEFORE_COMMIT);
            }
            // A failure inside commit is kept rather than thrown, because the write may already
            // have happened.
            RuntimeException writeFailure = null;
            try {
                commit(player, current, storage);
            } catch (RuntimeException captured) {
                // The readback below decides whether the commit took effect.
                writeFailure = captured;
            }
            CharacterTreePurchasePolicy.Code loginCode;
            try {
                // The installation code is decided from current-player status and identity
                // readback. If the readback itself throws, the outcome is treated as unknown.
                loginCode = CharacterTreePurchasePolicy.installationCode(isCurrentPlayer(player),
                        storage, Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()));
            } catch (RuntimeException readbackFailure) {
                loginCode = CharacterTreePurchasePolicy.Code.UNKNOWN_AFTER_COMMIT;
                if (writeFailure == null) writeFailure = readbackFailure;
            }
            // Any outcome other than COMMITTED holds the player, which blocks later purchases and
            // writes until clearSession.
            if (loginCode != CharacterTreePurchasePolicy.Code.COMMITTED) {
                holdUncertainPurchase(player.getUUID(), new WeakReference<>(player));
                if (writeFailure != null) LoggerFactory.getLogger(CharacterProgressionOwner.class)
                        .error("Tree purchase installation is uncertain for {}", player.getUUID(), writeFailure);
                return CharacterTreePurchasePolicy.Result.empty(
                        CharacterTreePurchasePolicy.Code.UNKNOWN_AFTER_COMMIT);
            }
            // A captured failure with a confirmed readback is only logged; the purchase stands.
            if (writeFailure != null) LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Tree purchase confirmed in memory despite callback failure for {}",
                            player.getUUID(), writeFailure);
            return CharacterTreePurchasePolicy.Result.committed(decision.state(),
                    decision.payment().orElseThrow().receiptId());
        });
    }

    /**
     * First half of a two-phase reset. It validates the tonic use and prepares the next tree, and
     * on PREPARED it leaves the WRITING slot owned by finish until closeResetTonic runs.
     */
    static CharacterTreeResetPolicy.Code prepareResetTonic(ServerPlayer player, ItemStack stack,
                                                           RenewalTonicItem.NativeFinish finish) {
        requireThread(player);
        if (!RenewalTonicItem.currentFrame(player, finish) || !isCurrentPlayer(player) || player.isSpectator()
                || player.hasInfiniteMaterials()) {
            return CharacterTreeResetPolicy.Code.UNAVAILABLE;
        }
        // A held player gets RECOVERY_REQUIRED before the writer slot is touched.
        if (blockedByPurchase(player.getUUID())) {
            return CharacterTreeResetPolicy.Code.RECOVERY_REQUIRED;
        }
        if (!WRITING.add(player.getUUID())) return CharacterTreeResetPolicy.Code.REENTRANT;
        // Ownership is recorded before the try block so the finally can release it through
        // closeResetTonic on every non-prepared exit.
        finish.ownsWriter = true;
        RESET_WRITERS.put(player.getUUID(), finish);
        boolean prepared = false;
        try {
            Optional<CharacterTreePurchasePolicy.Code> admission =
                    purchaseMissionAdmission(missionSnapshot(player));
            if (admission.isPresent()) {
                // UNAVAILABLE maps to the reset's UNAVAILABLE, and every other admission code maps
                // to RECOVERY_REQUIRED.
                return admission.orElseThrow() == CharacterTreePurchasePolicy.Code.UNAVAILABLE
                        ? CharacterTreeResetPolicy.Code.UNAVAILABLE
                        : CharacterTreeResetPolicy.Code.RECOVERY_REQUIRED;
            }
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(
                    player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (current == null || current.treeOwnerData().isEmpty()) {
                return CharacterTreeResetPolicy.Code.UNAVAILABLE;
            }
            // The hand is captured once and the exact-finish check runs again against the same
            // hand after preparation, so switching hands or items in between fails the use.
            InteractionHand usedItemHand = player.getUsedItemHand();
            if (!RenewalTonicItem.exactFinish(player, stack, usedItemHand)) {
                return CharacterTreeResetPolicy.Code.INVALID_FINISH;
            }
            CharacterTreeOwnerData data = current.treeOwnerData().orElseThrow();
            CharacterTreeResetPolicy.Decision decision =
                    CharacterTreeResetPolicy.prepare(data, data.ledger().revision());
            if (!decision.prepared()) return decision.rejection();
            CharacterProgressionStorage storage = TreeWriterPolicy.validatedTree(decision.state());
            // Re-check before storing the plan: any change to the attachment or the held item
            // means nothing has been consumed yet.
            if (!isWritablePlayer(player) || !missionAuthority(player, current)
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != current
                    || !RenewalTonicItem.exactFinish(player, stack, usedItemHand)) {
                return CharacterTreeResetPolicy.Code.FAILED_BEFORE_CONSUMPTION;
            }
            finish.before = current;
            finish.next = storage;
            finish.hand = usedItemHand;
            finish.stack = stack;
            // A copy of the stack at preparation time is kept so the completion checks can compare
            // the hand against it.
            finish.itemBefore = stack.copy();
            // Marks success so the finally block keeps the writer slot open for
            // completeResetTonic.
            prepared = true;
            return CharacterTreeResetPolicy.Code.PREPARED;
        } catch (RuntimeException preparationFailure) {
            LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Tonic preparation failed before consumption for {}", player.getUUID(), preparationFailure);
            return CharacterTreeResetPolicy.Code.FAILED_BEFORE_CONSUMPTION;
        } finally {
            if (!prepared) closeResetTonic(finish);
        }
    }

    /**
     * Second phase: consumes one tonic and then commits the prepared tree. WRITING stays owned by
     * finish after return; closeResetTonic releases it and holds the player when a debit started
     * but was not confirmed.
     */
    static CharacterTreeResetPolicy.Code completeResetTonic(ServerPlayer player,
                                                            RenewalTonicItem.NativeFinish finish) {
        requireThread(player);
        // Only the finish registered in RESET_WRITERS, still owning the slot and actually prepared
        // (next set), may complete.
        if (!RenewalTonicItem.currentFrame(player, finish) || RESET_WRITERS.get(player.getUUID()) != finish
                || !finish.ownsWriter || finish.next == null) {
            return CharacterTreeResetPolicy.Code.UNAVAILABLE;
        }
        try {
            // Every check before the debit returns FAILED_BEFORE_CONSUMPTION and leaves the item
            // untouched.
            if (!isWritablePlayer(player) || !player.isAlive() || player.isSpectator()
                    || player.hasInfiniteMaterials() || !missionAuthority(player, finish.before)
                    || purchaseMissionAdmission(missionSnapshot(player)).isPresent()
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != finish.before
                    || !RenewalTonicItem.unchangedFinalHand(player, finish)) {
                return CharacterTreeResetPolicy.Code.FAILED_BEFORE_CONSUMPTION;
            }
            // Set before shrinking, so any failure from here on is reported as
            // UNKNOWN_AFTER_CONSUMPTION and leads to a hold in closeResetTonic.
            finish.debitStarted = true;
            finish.stack.shrink(1);
            // An unconfirmed debit aborts before the owner write, and the catch block reports it
            // as unknown after consumption.
            if (!isWritablePlayer(player) || !RenewalTonicItem.exactDebit(player, finish)
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != finish.before) {
                throw new IllegalStateException("Tonic debit could not be confirmed before owner commit");
            }
            RuntimeException writeFailure = null;
            try {
                commit(player, finish.before, finish.next);
            } catch (RuntimeException captured) {
                writeFailure = captured;
            }
            // Both the debit and the attachment identity are read back again after the write; only
            // when both agree does the policy report COMMITTED.
            CharacterTreeResetPolicy.Code installedCode = CharacterTreeResetPolicy.installationCode(
                    isCurrentPlayer(player), RenewalTonicItem.exactDebit(player, finish), finish.next,
                    Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()));
            // closeResetTonic reads confirmed: a debit that started without confirmation holds the
            // player.
            finish.confirmed = installedCode == CharacterTreeResetPolicy.Code.COMMITTED;
            if (writeFailure != null) LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Tonic owner commit/readback completed with a callback failure for {} (confirmed={})",
                            player.getUUID(), finish.confirmed, writeFailure);
            return installedCode;
        } catch (RuntimeException completionFailure) {
            LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Tonic completion failed for {} (debit attempted={})",
                            player.getUUID(), finish.debitStarted, completionFailure);
            return finish.debitStarted ? CharacterTreeResetPolicy.Code.UNKNOWN_AFTER_CONSUMPTION
                    : CharacterTreeResetPolicy.Code.FAILED_BEFORE_CONSUMPTION;
        }
    }

    /**
     * Idempotent: ownsWriter is cleared on the first call, and the slot is released only if this
     * finish is still the registered writer, so a later finish's slot is never freed by mistake.
     */
    static void closeResetTonic(RenewalTonicItem.NativeFinish finish) {
        if (finish.debitStarted && !finish.confirmed) holdUncertainPurchase(
                finish.player.getUUID(), new WeakReference<>(finish.player));
        if (finish.ownsWriter && RESET_WRITERS.get(finish.player.getUUID()) == finish) {
            RESET_WRITERS.remove(finish.player.getUUID());
            WRITING.remove(finish.player.getUUID());
        }
        finish.ownsWriter = false;
    }

    /**
     * Maps a mission read to a purchase barrier: empty means admitted. For example, a READY book
     * with one slot still APPLYING yields RECOVERY_REQUIRED, while UNENROLLED admits. A null
     * snapshot throws.
     */
    static Optional<CharacterTreePurchasePolicy.Code> purchaseMissionAdmission(
            CharacterProgressionApi.MissionSnapshot snapshot
    ) {
        return switch (Objects.requireNonNull(snapshot).status()) {
            case READY -> snapshot.book().orElseThrow().slots().stream()
                    .anyMatch(slot -> slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING)
                    ? Optional.of(CharacterTreePurchasePolicy.Code.RECOVERY_REQUIRED)
                    : Optional.empty();
            case UNENROLLED -> Optional.empty();
            case RECOVERY_REQUIRED -> Optional.of(CharacterTreePurchasePolicy.Code.RECOVERY_REQUIRED);
            case UNAVAILABLE -> Optional.of(CharacterTreePurchasePolicy.Code.UNAVAILABLE);
        };
    }

    /**
     * Runs the purchase action under the writer slot. A held player gets RECOVERY_REQUIRED, a slot
     * already taken gets REENTRANT, and the slot is always released afterwards.
     */
    static CharacterTreePurchasePolicy.Result withPurchaseLock(
            UUID playerId,
            Supplier<CharacterTreePurchasePolicy.Result> action
    ) {
        if (blockedByPurchase(playerId)) {
            return CharacterTreePurchasePolicy.Result.empty(
                    CharacterTreePurchasePolicy.Code.RECOVERY_REQUIRED);
        }
        if (!WRITING.add(playerId)) {
            return CharacterTreePurchasePolicy.Result.empty(CharacterTreePurchasePolicy.Code.REENTRANT);
        }
        try {
            return action.get();
        } finally {
            WRITING.remove(playerId);
        }
    }

    /**
     * Commits a tree release request. It returns CONSUMERS_UNAVAILABLE when release readiness is
     * not READY, empty when the player is unsuitable or changed mid-way, the policy status when
     * not ready to commit, or COMMITTED_IN_MEMORY.
     */
    static Optional<CharacterTreeReleasePolicy.Status> releaseTree(ServerPlayer player,
                                                                   CharacterTreeReleasePolicy.Request request) {
        requireThread(player);
        if (CharacterTreeReleaseReadiness.current()
                != CharacterTreeReleaseReadiness.Status.READY) {
            return Optional.of(CharacterTreeReleasePolicy.Status.CONSUMERS_UNAVAILABLE);
        }
        if (!isWritablePlayer(player) || player.hasDisconnected() || !player.isAlive()
                || player.isSpectator() || !WRITING.add(player.getUUID())) return Optional.empty();
        try {
            ServerLevel level = player.level();
            ServerGamePacketListenerImpl connection = player.connection;
            // The player's own tick counter is captured, so any tick passing between prepare and
            // commit aborts the release.
            int tick = player.tickCount;
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(
                    player, ModAttachments.CHARACTER_PROGRESSION.get());
            ProgressionData currentLegacy = Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get());
            // The cast requires every ServerPlayer to implement CharacterLoadProvenance.Access;
            // otherwise it throws ClassCastException.
            CharacterLoadProvenance.Access access = (CharacterLoadProvenance.Access) player;
            // A player with neither attachment who was never loaded is confirmed fresh before the
            // release observation is read, so the observation reflects that confirmation.
            if (current == null && currentLegacy == null
                    && access.dtc$characterLoadState() == CharacterLoadProvenance.State.NEVER_LOADED) {
                access.dtc$characterConfirmFresh();
            }
            CharacterLoadProvenance.ReleaseObservation observation =
                    access.dtc$characterReleaseObservation();
            CharacterTreeReleasePolicy.Decision decision =
                    CharacterTreeReleasePolicy.prepare(player.getUUID(), current, currentLegacy, observation, request);
            if (decision.status() != CharacterTreeReleasePolicy.Status.READY_TO_COMMIT) {
                return Optional.of(decision.status());
            }
            // Full re-check after the policy decision: readiness, player, level, connection, tick,
            // both attachment identities and proof authorization must all be unchanged.
            if (CharacterTreeReleaseReadiness.current()
                    != CharacterTreeReleaseReadiness.Status.READY
                    || !isWritablePlayer(player) || player.hasDisconnected() || !player.isAlive()
                    || player.isSpectator() || player.level() != level
                    || player.connection != connection || player.tickCount != tick
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != current
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get()) != currentLegacy
                    || !access.dtc$characterReleaseObservation()
                            .authorizes(current, currentLegacy)) return Optional.empty();
            commit(player, current, decision.next());
            return Optional.of(CharacterTreeReleasePolicy.Status.COMMITTED_IN_MEMORY);
        } finally {
            WRITING.remove(player.getUUID());
        }
    }

    /**
     * Login-time release. It may first commit a legacy adoption, then derive a release request
     * from the observed state and pass it to releaseTree.
     */
    private static void releaseTreeOnLogin(ServerPlayer player) {
        requireThread(player);
        if (CharacterTreeReleaseReadiness.current()
                != CharacterTreeReleaseReadiness.Status.READY || !isWritablePlayer(player)
                || player.hasDisconnected() || !player.isAlive() || player.isSpectator()
                || !WRITING.add(player.getUUID())) return;
        // Assigned on every path that reaches the end of the try block; the early returns leave it
        // unused.
        Optional<CharacterTreeReleasePolicy.Request> request;
        try {
            ServerLevel level = player.level();
            ServerGamePacketListenerImpl connection = player.connection;
            int tick = player.tickCount;
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player,
                    ModAttachments.CHARACTER_PROGRESSION.get());
            ProgressionData currentLegacy = Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get());
            CharacterLoadProvenance.Access access = (CharacterLoadProvenance.Access) player;
            if (current == null && currentLegacy == null
                    && access.dtc$characterLoadState() == CharacterLoadProvenance.State.NEVER_LOADED) {
                access.dtc$characterConfirmFresh();
            }
            CharacterLoadProvenance.ReleaseObservation observation =
                    access.dtc$characterReleaseObservation();
            CharacterLoadProvenance.State readState = access.dtc$characterLoadState();
            // Adoption is attempted only when the load state says the attachment was actually
            // read, whether present or absent.
            Optional<CharacterProgressionStorage> adoption = (readState
                    == CharacterLoadProvenance.State.LOADED_ABSENT
                    || readState == CharacterLoadProvenance.State.LOADED_PRESENT)
                    ? observation.prepareLegacyAdoption(player, current, currentLegacy)
                    : Optional.empty();
            if (adoption.isEmpty()) {
                request = CharacterTreeReleasePolicy.observedRequest(
                        player.getUUID(), current, currentLegacy, observation);
            } else {
                CharacterProgressionStorage next = adoption.orElseThrow();
                // Before writing the adoption, everything is re-checked and the adoption prepared
                // again. The write proceeds only if the second preparation yields the same legacy
                // owner data instance as the first.
                if (CharacterTreeReleaseReadiness.current() != CharacterTreeReleaseReadiness.Status.READY
                        || !isWritablePlayer(player) || player.hasDisconnected() || !player.isAlive()
                        || player.isSpectator() || player.level() != level || player.connection != connection
                        || player.tickCount != tick || access.dtc$characterLoadState() != readState
                        || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != current
                        || Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get()) != currentLegacy
                        || access.dtc$characterReleaseObservation() != observation
                        || !observation.prepareLegacyAdoption(player, current, currentLegacy)
                        .map(other -> other.legacyOwnerData().orElse(null) == next.legacyOwnerData().orElse(null))
                        .orElse(false)) return;
                commit(player, current, next);
                // After the adoption write, any change to readiness, player, level, connection,
                // tick or load state stops before a release request is built. The adoption stays
                // committed.
                if (CharacterTreeReleaseReadiness.current() != CharacterTreeReleaseReadiness.Status.READY
                        || !isWritablePlayer(player) || player.hasDisconnected() || !player.isAlive()
                        || player.isSpectator() || player.level() != level || player.connection != connection
                        || player.tickCount != tick || access.dtc$characterLoadState() != readState) return;
                // The request receives both the expected adopted storage and the actual readbacks,
                // so the policy can detect a mismatch.
                request = CharacterTreeReleasePolicy.observedAdoptionRequest(
                        player.getUUID(), next,
                        Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()),
                        currentLegacy, Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get()),
                        access.dtc$characterReleaseObservation());
            }
        } finally {
            WRITING.remove(player.getUUID());
        }
        // Called after the finally block has released WRITING, because releaseTree takes the slot
        // itself and would otherwise return empty.
        request.ifPresent(payload -> releaseTree(player, payload));
    }

    /**
     * Rank lookup order: a tree that blocks legacy ranks gives EMPTY_RANKS, then the owner data's
     * skills, then the legacy attachment, then EMPTY_RANKS. There is no thread or writability
     * check.
     */
    public static ProgressionData ranks(Player player) {
        CharacterProgressionStorage tree = player.getExistingDataOrNull(
                ModAttachments.CHARACTER_PROGRESSION.get());
        if (tree != null && tree.blocksLegacyRanks()) return EMPTY_RANKS;
        Optional<CharacterOwnerData> owner = view(player);
        if (owner.isPresent()) return owner.orElseThrow().skills();
        ProgressionData legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
        return legacy == null ? EMPTY_RANKS : legacy;
    }

    /**
     * Login initialization. When release readiness is READY, it delegates to releaseTreeOnLogin;
     * otherwise it creates, adopts or migrates the owner record. Interrupted mission recovery runs
     * in both cases.
     */
    public static void initializeOnLogin(ServerPlayer player) {
        requireThread(player);
        if (CharacterTreeReleaseReadiness.current() == CharacterTreeReleaseReadiness.Status.READY) {
            releaseTreeOnLogin(player);
            recoverInterruptedMission(player);
            return;
        }
        if (!isWritablePlayer(player) || !WRITING.add(player.getUUID())) return;
        try {
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
            CharacterLoadProvenance.State state = ((CharacterLoadProvenance.Access) player).dtc$characterLoadState();
            ProgressionData currentLegacy = Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get());
            // True only when the attachment is missing or absent in storage and
            // CharacterLoadProvenance also proves absence.
            boolean absolutelyAbsent = (current == null
                    || current.status() == CharacterProgressionStorage.Status.MISSING)
                    && CharacterLoadProvenance.provenAbsent(player);
            if (current == null && currentLegacy == null && absolutelyAbsent
                    && state == CharacterLoadProvenance.State.NEVER_LOADED) {
                ((CharacterLoadProvenance.Access) player).dtc$characterConfirmFresh();
            }
            CharacterLoadProvenance.ReleaseObservation observation =
                    ((CharacterLoadProvenance.Access) player).dtc$characterReleaseObservation();
            Optional<CharacterProgressionStorage> fullAdoption = (state == CharacterLoadProvenance.State.LOADED_ABSENT
                    || state == CharacterLoadProvenance.State.LOADED_PRESENT)
                    ? observation.prepareLegacyAdoption(player, current, currentLegacy)
                    : Optional.empty();
            // A brand-new player with no data, whose proof authorizes an empty pair, receives
            // migrated owner data built from empty progression and empty ranks, committed with a
            // null before-state.
            if (current == null && currentLegacy == null
                    && observation.authorizes(null, null)
                    && (state == CharacterLoadProvenance.State.NEVER_LOADED
                    || state == CharacterLoadProvenance.State.LOADED_ABSENT)) {
                commit(player, null, TreeWriterPolicy.validatedLegacy(CharacterOwnerData.migrate(
                        new CharacterProgressionData(), EMPTY_RANKS)));
            } else if (fullAdoption.isPresent()) commit(player, current, fullAdoption.orElseThrow());
            else migration(current, currentLegacy == null ? EMPTY_RANKS : currentLegacy, state, absolutelyAbsent)
                    .ifPresent(next -> commit(player, current, next));
        } finally {
            WRITING.remove(player.getUUID());
        }
        // Runs after WRITING is released because recoverInterruptedMission claims the slot itself.
        recoverInterruptedMission(player);
    }

    /**
     * Decides whether legacy data becomes owned data. Tree or owner states stay as they are.
     * LOADING or UNREADABLE states get a load lock. For example, a null current with NEVER_LOADED
     * and proven absence migrates fresh data with the given ranks, while a null current with
     * LOADED_ABSENT gets a load lock.
     */
    static Optional<CharacterProgressionStorage> migration(CharacterProgressionStorage current,
                                                           ProgressionData ranks,
                                                           CharacterLoadProvenance.State state,
                                                           boolean absolutelyAbsent) {
        if (current != null && current.isTreeState()) return Optional.empty();
        if (current != null && current.ownerData().isPresent()) return Optional.empty();
        if (state == CharacterLoadProvenance.State.LOADING
                || state == CharacterLoadProvenance.State.UNREADABLE) return loadLock(current);
        if (current == null || current.status() == CharacterProgressionStorage.Status.MISSING) {
            if (!absolutelyAbsent || state != CharacterLoadProvenance.State.NEVER_LOADED) {
                return loadLock(current);
            }
            return Optional.of(CharacterProgressionStorage.owned(
                    CharacterOwnerData.migrate(new CharacterProgressionData(), ranks)));
        }
        CharacterProgressionData data = current.validData().orElse(null);
        // Data that cannot be validated, or that has any spent level points (for example 3), is
        // never migrated or locked here.
        if (data == null || data.spentLevelPoints() != 0) return Optional.empty();
        // Valid unspent data is migrated only when the load state is LOADED_PRESENT; any other
        // state locks it instead.
        return state == CharacterLoadProvenance.State.LOADED_PRESENT
                ? Optional.of(CharacterProgressionStorage.owned(CharacterOwnerData.migrate(data, ranks)))
                : loadLock(current);
    }

    /**
     * Produces a storage that marks a failed or unproven load. Missing data becomes an unreadable
     * storage; valid unspent data without owner data is rebuilt from its save payload with the
     * marker key set to 1. Tree, owner or spent data yield nothing.
     */
    private static Optional<CharacterProgressionStorage> loadLock(
            CharacterProgressionStorage current
    ) {
        if (current != null && current.isTreeState()) return Optional.empty();
        if (current == null || current.status() == CharacterProgressionStorage.Status.MISSING) {
            return Optional.of(CharacterProgressionStorage.unreadable());
        }
        if (current.validData().filter(data -> data.spentLevelPoints() == 0).isEmpty()
                || current.ownerData().isPresent()) return Optional.empty();
        CompoundTag unchanged = current.payloadForSave().orElseThrow();
        unchanged.putInt("_dtc_migration_load_lock", 1);
        return Optional.of(CharacterProgressionStorage.fromPersisted(unchanged));
    }

    /**
     * Mission read that reports unavailable while a craft is critical, so mission-gated writers
     * stay out during a critical craft.
     */
    public static CharacterProgressionApi.MissionSnapshot missionSnapshot(ServerPlayer player) {
        requireThread(player);
        return craftCritical(existing(player)) ? CharacterProgressionApi.MissionSnapshot.unavailable()
                : missionSnapshotWithoutCraft(player);
    }

    /**
     * Requires receipt authority. When an APPLYING slot is not owned by the live attempt, the
     * status is upgraded to RECOVERY_REQUIRED while keeping the revision, book and enrollment.
     */
    private static CharacterProgressionApi.MissionSnapshot missionSnapshotWithoutCraft(ServerPlayer player) {
        requireThread(player);
        CharacterProgressionStorage current = existing(player);
        if (!receiptAuthority(player, current)) {
            return CharacterProgressionApi.MissionSnapshot.unavailable();
        }
        CharacterMissionPolicy.Owner owner = CharacterMissionPolicy.owner(current);
        CharacterProgressionApi.MissionSnapshot snapshot = CharacterMissionPolicy.snapshot(owner);
        return unownedAttempt(player, owner)
                ? new CharacterProgressionApi.MissionSnapshot(CharacterProgressionApi.MissionReadStatus.RECOVERY_REQUIRED,
                snapshot.ownerRevision(), snapshot.book(), snapshot.enrollment())
                : snapshot;
    }

    /**
     * Applies a mission command. It checks admission, prepares through CharacterMissionPolicy,
     * re-checks player, connection, level, server tick, attachment and proof identity, commits,
     * reads back, and then updates the adoption and session maps.
     */
    public static CharacterProgressionApi.MissionResult mission(
            ServerPlayer player,
            CharacterProgressionApi.MissionCommand command
    ) {
        requireThread(player);
        if (!isWritablePlayer(player) || player.isSpectator() || !WRITING.add(player.getUUID())) {
            return CharacterProgressionApi.MissionResult.unavailable();
        }
        try {
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (!receiptAuthority(player, current) || craftCritical(current)) {
                return CharacterProgressionApi.MissionResult.unavailable();
            }
            CharacterMissionPolicy.Owner owner = CharacterMissionPolicy.owner(current);
            // While an unowned attempt exists, only LockMissionUncertain may proceed; every other
            // command gets RECOVERY_REQUIRED.
            if (unownedAttempt(player, owner)
                    && !(command instanceof CharacterProgressionApi.LockMissionUncertain)) {
                return new CharacterProgressionApi.MissionResult(
                        CharacterProgressionApi.MissionResultCode.RECOVERY_REQUIRED,
                        missionSnapshot(player));
            }
            // Limits pending pre-enrollment adoptions to one per player and 4096 in total.
            if (command instanceof CharacterProgressionApi.EnrollMission enroll
                    && enroll.proof().preEnrollment().isPresent()
                    && (MISSION_ADOPTIONS.size() >= 4096
                    || MISSION_ADOPTIONS.containsKey(player.getUUID()))) {
                return new CharacterProgressionApi.MissionResult(
                        CharacterProgressionApi.MissionResultCode.RECOVERY_REQUIRED,
                        CharacterMissionPolicy.snapshot(owner));
            }
            ServerGamePacketListenerImpl connection = player.connection;
            ServerLevel level = player.level();
            // The server tick count is captured, so every re-check below fails once a server tick
            // has passed.
            int tick = player.level().getServer().getTickCount();
            CharacterLoadProvenance.ReleaseObservation observation =
                    ((CharacterLoadProvenance.Access) player).dtc$characterReleaseObservation();
            CharacterMissionPolicy.OwnerDecision decision;
            try {
                if (command instanceof CharacterProgressionApi.ConfirmPreEnrollment) {
                    // The adoption is removed before it is claimed, so a failed confirmation
                    // cannot be retried with the same adoption.
                    CharacterMissionAdoption adoption = MISSION_ADOPTIONS.remove(player.getUUID());
                    if (adoption == null || !adoption.claim(
                            player, player.connection, player.level(), current, player.level().getServer().getTickCount())
                            || !player.isAlive() || player.hasDisconnected()) {
                        return new CharacterProgressionApi.MissionResult(
                                CharacterProgressionApi.MissionResultCode.RECOVERY_REQUIRED,
                                CharacterMissionPolicy.snapshot(owner));
                    }
                }
                if (command instanceof CharacterProgressionApi.RecordMissionPhysical physical) {
                    PlayerMissionRewardBook.Snapshot book =
                            owner.missionXp().book().orElse(null);
                    if (book == null) {
                        return new CharacterProgressionApi.MissionResult(
                                CharacterProgressionApi.MissionResultCode.ENROLLMENT_REQUIRED,
                                CharacterMissionPolicy.snapshot(owner));
                    }
                    // Recording physical progress on a receipt that is APPLYING must present the
                    // exact attempt held in this player's live session; otherwise recovery is
                    // required.
                    if (PlayerMissionRewardBook.restore(book)
                            .receipt(physical.key()).physicalState()
                            == MissionRewardReceipt.PhysicalState.APPLYING
                            && !physical.completion().attempt().equals(livePhysical(player))) {
                        return new CharacterProgressionApi.MissionResult(
                                CharacterProgressionApi.MissionResultCode.RECOVERY_REQUIRED,
                                missionSnapshot(player));
                    }
                }
                // Only enrollment receives a fresh UUID; other commands pass null.
                decision = CharacterMissionPolicy.prepare(player.getUUID(), owner, command,
                        command instanceof CharacterProgressionApi.EnrollMission ? UUID.randomUUID() : null);
            } catch (ArithmeticException exhausted) {
                return new CharacterProgressionApi.MissionResult(
                        CharacterProgressionApi.MissionResultCode.REVISION_EXHAUSTED,
                        CharacterMissionPolicy.snapshot(owner));
            } catch (IllegalStateException | IllegalArgumentException conflict) {
                return new CharacterProgressionApi.MissionResult(
                        CharacterProgressionApi.MissionResultCode.CONFLICT,
                        CharacterMissionPolicy.snapshot(owner));
            }
            // An unchanged decision writes nothing and returns the policy's code with the
            // pre-command snapshot.
            if (!decision.changed()) {
                return new CharacterProgressionApi.MissionResult(decision.code(),
                        CharacterMissionPolicy.snapshot(owner));
            }
            CharacterProgressionStorage next;
            try {
                next = decision.state().validatedStorage();
            } catch (RuntimeException invalid) {
                return new CharacterProgressionApi.MissionResult(
                        CharacterProgressionApi.MissionResultCode.FAILED_BEFORE_COMMIT,
                        CharacterMissionPolicy.snapshot(owner));
            }
            // Any change since preparation aborts before writing, with an unavailable snapshot.
            if (!receiptAuthority(player, current) || player.connection != connection
                    || player.level() != level || player.level().getServer().getTickCount() != tick
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != current
                    || ((CharacterLoadProvenance.Access) player).dtc$characterReleaseObservation()
                    != observation) {
                return new CharacterProgressionApi.MissionResult(
                        CharacterProgressionApi.MissionResultCode.FAILED_BEFORE_COMMIT,
                        CharacterProgressionApi.MissionSnapshot.unavailable());
            }
            RuntimeException writeFailure = null;
            try {
                commit(player, current, next);
            } catch (RuntimeException captured) {
                // Ownership is certain only if readback reaches the exact prepared instance.
                writeFailure = captured;
            }
            CharacterProgressionStorage installed = Zusatz.getExistingDataOrNull(
                    player, ModAttachments.CHARACTER_PROGRESSION.get());
            // The commit is confirmed only when the player is still current, connected, alive, on
            // the same level and tick, the proof authorizes the new storage, and the readback is
            // the exact prepared instance.
            CharacterProgressionApi.MissionResultCode installationCode = missionInstallCode(
                    isCurrentPlayer(player) && !player.hasDisconnected() && player.isAlive()
                            && player.connection == connection
                            && player.level() == level
                            && player.level().getServer().getTickCount() == tick
                            && ((CharacterLoadProvenance.Access) player).dtc$characterReleaseObservation()
                            .authorizes(next,
                                    Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get())),
                    next, installed);
            if (installationCode != CharacterProgressionApi.MissionResultCode.COMMITTED) {
                // An uncertain marker blocks mission and receipt authority for this player object;
                // it does not put the player into UNCERTAIN_PURCHASES.
                MISSION_SESSIONS.put(player.getUUID(), new MissionSession(new WeakReference<>(player), null, true));
                if (writeFailure != null) LoggerFactory.getLogger(CharacterProgressionOwner.class)
                        .error("Mission owner installation did not confirm prepared state for {}",
                                player.getUUID(), writeFailure);
                return new CharacterProgressionApi.MissionResult(
                        CharacterProgressionApi.MissionResultCode.UNKNOWN_AFTER_COMMIT,
                        CharacterProgressionApi.MissionSnapshot.unavailable());
            }
            // An adoption is recorded only after a confirmed pre-enrollment commit, and only if
            // the player's connection, level and tick are still the captured ones.
            if (command instanceof CharacterProgressionApi.EnrollMission
                    && ((CharacterProgressionApi.EnrollMission) command).proof().preEnrollment().isPresent()
                    && player.connection == connection && player.level() == level
                    && player.level().getServer().getTickCount() == tick
                    && !player.hasDisconnected() && player.isAlive()) {
                MISSION_ADOPTIONS.put(player.getUUID(), new CharacterMissionAdoption(
                        player, connection, level, next, tick));
            }
            // The in-flight attempt just written is kept as the live session, so a later
            // RecordMissionPhysical and unownedAttempt recognize it as owned.
            if (command instanceof CharacterProgressionApi.BeginMissionPhysical physical) {
                PlayerMissionRewardBook book = PlayerMissionRewardBook.restore(
                        decision.state().missionXp().book().orElseThrow());
                MissionPhysicalProgress.Attempt attempt =
                        book.receipt(physical.key()).physicalProgress().orElseThrow().inFlight().orElseThrow();
                MISSION_SESSIONS.put(player.getUUID(), new MissionSession(new WeakReference<>(player), attempt, false));
            } else if (command instanceof CharacterProgressionApi.RecordMissionPhysical
                    || command instanceof CharacterProgressionApi.LockMissionUncertain) {
                MISSION_SESSIONS.remove(player.getUUID());
            }
            if (writeFailure != null) LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Mission owner commit confirmed in memory despite callback failure for {}",
                            player.getUUID(), writeFailure);
            return new CharacterProgressionApi.MissionResult(CharacterProgressionApi.MissionResultCode.COMMITTED,
                    CharacterMissionPolicy.snapshot(decision.state()));
        } finally {
            WRITING.remove(player.getUUID());
        }
    }

    /**
     * Craft read. A legacy owner gets a LEGACY_OWNER snapshot; a tree owner gets a snapshot marked
     * for recovery when held, critical without an observing live session, or blocked by mission
     * recovery.
     */
    public static CharacterCraftContract.Snapshot craftSnapshot(ServerPlayer player) {
        requireThread(player);
        if (WRITING.contains(player.getUUID()) || !player.isAlive() || player.isSpectator()
                || player.hasInfiniteMaterials()) return CharacterCraftContract.Snapshot.unavailable();
        CharacterProgressionStorage storage = existing(player);
        CharacterCraftContract.Snapshot legacySnapshot = legacyCraftSnapshot(storage);
        // The legacy path skips mission authority but re-checks the player and the attachment
        // identity before returning.
        if (legacySnapshot.status() == CharacterCraftContract.ReadStatus.LEGACY_OWNER) {
            return isWritablePlayer(player) && !WRITING.contains(player.getUUID())
                    && player.isAlive() && !player.isSpectator() && !player.hasInfiniteMaterials()
                    && Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) == storage
                    ? legacySnapshot : CharacterCraftContract.Snapshot.unavailable();
        }
        if (!missionAuthority(player, storage)) return CharacterCraftContract.Snapshot.unavailable();
        CharacterTreeOwnerData data = storage.treeOwnerData().orElseThrow();
        if (!CharacterCraftOwnerPolicy.belongsTo(data, player.getUUID()))
            return CharacterCraftContract.Snapshot.unavailable();
        boolean recovery = purchaseMissionAdmission(missionSnapshotWithoutCraft(player)).isPresent()
                || craftRecovery(player, storage, data);
        // Recovery with no active craft returns unavailable instead of an empty recovery snapshot.
        if (recovery && data.craftXp().active().isEmpty()) return CharacterCraftContract.Snapshot.unavailable();
        // Mission authority and attachment identity are re-checked, since the recovery computation
        // read several maps and states.
        return missionAuthority(player, storage)
                && Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) == storage
                ? CharacterCraftOwnerPolicy.snapshot(data, recovery) : CharacterCraftContract.Snapshot.unavailable();
    }

    /**
     * Reports LEGACY_OWNER with the ledger revision and no craft data when the storage holds
     * legacy owner data; otherwise unavailable.
     */
    static CharacterCraftContract.Snapshot legacyCraftSnapshot(CharacterProgressionStorage storage) {
        return storage == null ? CharacterCraftContract.Snapshot.unavailable()
                : storage.legacyOwnerData().map(data -> new CharacterCraftContract.Snapshot(
                        CharacterCraftContract.ReadStatus.LEGACY_OWNER, data.ledger().revision(), Optional.empty()))
                .orElseGet(CharacterCraftContract.Snapshot::unavailable);
    }

    /**
     * Applies a craft command. attempted and committed drive the finally block: an attempted but
     * unconfirmed write drops the live session and holds the player.
     */
    public static CharacterCraftContract.Result craft(
            ServerPlayer player,
            CharacterCraftContract.Command command
    ) {
        requireThread(player);
        Objects.requireNonNull(command);
        if (!isWritablePlayer(player) || !player.isAlive() || player.isSpectator()
                || player.hasInfiniteMaterials() || !WRITING.add(player.getUUID())) {
            return CharacterCraftContract.Result.unavailable();
        }
        boolean attempted = false;
        boolean committed = false;
        try {
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (!missionAuthority(player, current)) return CharacterCraftContract.Result.unavailable();
            CharacterTreeOwnerData data = current.treeOwnerData().orElseThrow();
            if (!CharacterCraftOwnerPolicy.belongsTo(data, player.getUUID()))
                return CharacterCraftContract.Result.unavailable();
            Optional<CharacterTreePurchasePolicy.Code> purchaseBarrier =
                    purchaseMissionAdmission(missionSnapshotWithoutCraft(player));
            CharacterCraftLiveSession session = CRAFT_SESSIONS.get(player.getUUID());
            // A live session authorizes the command only if it was recorded for this player, this
            // storage and a matching command.
            boolean liveAuthorized = session != null && session.authorizes(player, current, command);
            // The policy admits a command based on the purchase barrier and live authorization; a
            // refusal always reports RECOVERY_REQUIRED.
            if (!CharacterCraftOwnerPolicy.admitted(data, command,
                    purchaseBarrier.isEmpty(), liveAuthorized)) return craftRejected(data,
                    CharacterCraftContract.Code.RECOVERY_REQUIRED, true);
            CharacterCraftPolicy.Result result;
            try {
                // A fresh UUID is generated only for enrollment or for a command that starts live
                // work.
                result = CharacterCraftOwnerPolicy.prepare(player.getUUID(), data, command,
                        command instanceof CharacterCraftContract.Enroll || CharacterCraftOwnerPolicy.startsLive(command)
                                ? UUID.randomUUID() : null);
            } catch (ArithmeticException exhausted) {
                return craftRejected(data, CharacterCraftContract.Code.REVISION_EXHAUSTED, craftRecovery(player, current, data));
            } catch (IllegalStateException | IllegalArgumentException invariant) {
                return craftRejected(data, CharacterCraftContract.Code.CONFLICT, craftRecovery(player, current, data));
            }
            if (!result.changed()) return craftRejected(data, CharacterCraftOwnerPolicy.resultCode(result.code()), craftRecovery(player, current, data));
            // Commands that need a live session are refused even when the policy produced a
            // change.
            if (CharacterCraftOwnerPolicy.needsLive(command) && !liveAuthorized)
                return craftRejected(data, CharacterCraftContract.Code.RECOVERY_REQUIRED, true);
            CharacterProgressionStorage next;
            try {
                next = TreeWriterPolicy.validatedTree(result.state());
            } catch (RuntimeException invalid) {
                return craftRejected(data, CharacterCraftContract.Code.FAILED_BEFORE_COMMIT, craftRecovery(player, current, data));
            }
            // Final admission check: any change to the player, authority, attachment identity or
            // mission barrier aborts before writing.
            if (!isWritablePlayer(player) || !player.isAlive() || player.isSpectator()
                    || player.hasInfiniteMaterials() || !missionAuthority(player, current)
                    || Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != current
                    || purchaseMissionAdmission(missionSnapshotWithoutCraft(player)).isPresent()) {
                return CharacterCraftContract.Result.unavailable();
            }
            // Set before commit so that an exception thrown inside it triggers the hold in
            // finally.
            attempted = true;
            RuntimeException writeFailure = null;
            try {
                commit(player, current, next);
            } catch (RuntimeException captured) {
                // Immediate live readback is the only certainty boundary for this commit.
                writeFailure = captured;
            }
            // The installation code requires current-player status, mission authority over the new
            // storage and an identity readback. Any other outcome returns UNKNOWN_AFTER_COMMIT,
            // and the finally block then holds the player.
            if (CharacterCraftOwnerPolicy.installationCode(isCurrentPlayer(player),
                    missionAuthority(player, next), next, Zusatz.getExistingDataOrNull(player,
                            ModAttachments.CHARACTER_PROGRESSION.get())) != CharacterCraftContract.Code.COMMITTED) {
                return new CharacterCraftContract.Result(CharacterCraftContract.Code.UNKNOWN_AFTER_COMMIT,
                        CharacterCraftContract.Snapshot.unavailable(), 0L);
            }
            // A command that starts live work records the session; any other confirmed command
            // clears it.
            if (CharacterCraftOwnerPolicy.startsLive(command)) CRAFT_SESSIONS.put(player.getUUID(),
                    CharacterCraftLiveSession.confirmed(player, next, command));
            else CRAFT_SESSIONS.remove(player.getUUID());
            CharacterCraftContract.Result committedResult = new CharacterCraftContract.Result(
                    CharacterCraftContract.Code.COMMITTED,
                    CharacterCraftOwnerPolicy.snapshot(result.state(), CharacterCraftOwnerPolicy.held(result.state())),
                    result.acceptedXp());
            if (writeFailure != null) LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Craft owner confirmed in memory despite callback failure for {}",
                            player.getUUID(), writeFailure);
            committed = true;
            return committedResult;
        } catch (RuntimeException craftFailure) {
            LoggerFactory.getLogger(CharacterProgressionOwner.class)
                    .error("Craft owner operation failed for {} (installation attempted={})",
                            player.getUUID(), attempted, craftFailure);
            return attempted ? new CharacterCraftContract.Result(
                    CharacterCraftContract.Code.UNKNOWN_AFTER_COMMIT,
                    CharacterCraftContract.Snapshot.unavailable(), 0L) : CharacterCraftContract.Result.unavailable();
        } finally {
            if (attempted && !committed) {
                CRAFT_SESSIONS.remove(player.getUUID());
                holdUncertainPurchase(player.getUUID(), new WeakReference<>(player));
            }
            WRITING.remove(player.getUUID());
        }
    }

    /**
     * A recovery result with no active craft carries an unavailable snapshot; otherwise the
     * snapshot comes from the unchanged data.
     */
    private static CharacterCraftContract.Result craftRejected(CharacterTreeOwnerData data,
                                                               CharacterCraftContract.Code code, boolean recovery) {
        return recovery && data.craftXp().active().isEmpty()
                ? new CharacterCraftContract.Result(code, CharacterCraftContract.Snapshot.unavailable(), 0L)
                : new CharacterCraftContract.Result(code, CharacterCraftOwnerPolicy.snapshot(data, recovery), 0L);
    }

    /**
     * True only for storage with tree owner data that the craft policy marks critical; null
     * storage is not critical.
     */
    private static boolean craftCritical(CharacterProgressionStorage storage) {
        return storage != null && storage.treeOwnerData().filter(CharacterCraftOwnerPolicy::critical).isPresent();
    }

    /**
     * A held craft always needs recovery. A non-critical craft never does. A critical craft needs
     * recovery unless the live session observes exactly this player, storage and data.
     */
    private static boolean craftRecovery(ServerPlayer player, CharacterProgressionStorage storage,
                                         CharacterTreeOwnerData data) {
        if (CharacterCraftOwnerPolicy.held(data)) return true;
        if (!CharacterCraftOwnerPolicy.critical(data)) return false;
        CharacterCraftLiveSession session = CRAFT_SESSIONS.get(player.getUUID());
        return session == null || !session.observes(player, storage, data);
    }

    /**
     * COMMITTED requires a writable flag and readback of the exact expected instance; equal but
     * distinct instances count as unknown.
     */
    static CharacterProgressionApi.MissionResultCode missionInstallCode(
            boolean writable, CharacterProgressionStorage expected, CharacterProgressionStorage actual
    ) {
        return writable && actual == expected
                ? CharacterProgressionApi.MissionResultCode.COMMITTED
                : CharacterProgressionApi.MissionResultCode.UNKNOWN_AFTER_COMMIT;
    }

    /**
     * Mission authority requires tree owner data and a release proof that authorizes the storage
     * with the current legacy attachment. An uncertain marker blocks it only while the marker
     * refers to this same player object.
     */
    private static boolean missionAuthority(ServerPlayer player, CharacterProgressionStorage storage) {
        MissionSession session = MISSION_SESSIONS.get(player.getUUID());
        if (session != null && session.player().get() == player && session.uncertain()) {
            return false;
        }
        return isWritablePlayer(player) && storage != null && storage.treeOwnerData().isPresent()
                && ((CharacterLoadProvenance.Access) player)
                        .dtc$characterReleaseObservation().authorizes(storage,
                                Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get()));
    }

    /**
     * Like missionAuthority, but it also accepts legacy owner data and requires the player to be
     * connected and alive.
     */
    private static boolean receiptAuthority(ServerPlayer player, CharacterProgressionStorage storage) {
        MissionSession session = MISSION_SESSIONS.get(player.getUUID());
        if (session != null && session.player().get() == player && session.uncertain()) {
            return false;
        }
        return isWritablePlayer(player) && !player.hasDisconnected() && player.isAlive()
                && storage != null && (storage.legacyOwnerData().isPresent()
                || storage.treeOwnerData().isPresent())
                && ((CharacterLoadProvenance.Access) player)
                        .dtc$characterReleaseObservation().authorizes(storage,
                                Zusatz.getExistingDataOrNull(player, ModAttachments.PROGRESSION.get()));
    }

    /**
     * Returns the live attempt only for a session recorded for this exact player object, so after
     * a relog or respawn the new player has none.
     */
    private static MissionPhysicalProgress.Attempt livePhysical(ServerPlayer player) {
        MissionSession session = MISSION_SESSIONS.get(player.getUUID());
        return session == null || session.player().get() != player ? null : session.attempt();
    }

    /**
     * Drops the mission session for this player or for a collected reference, and the craft
     * session only when it reports this player as released. Holds and adoptions remain.
     */
    public static void clearPlayerSession(ServerPlayer player) {
        requireThread(player);
        MissionSession session = MISSION_SESSIONS.get(player.getUUID());
        if (session != null && (session.player().get() == player || session.player().get() == null)) {
            MISSION_SESSIONS.remove(player.getUUID());
        }
        CharacterCraftLiveSession craft = CRAFT_SESSIONS.get(player.getUUID());
        if (craft != null && craft.releasedPlayer(player)) CRAFT_SESSIONS.remove(player.getUUID());
    }

    /**
     * True when some slot is APPLYING and its in-flight attempt is not this player's live attempt.
     * For example, after a relog livePhysical returns null, so every APPLYING slot with recorded
     * progress counts as unowned.
     */
    private static boolean unownedAttempt(ServerPlayer player,
                                          CharacterMissionPolicy.Owner owner) {
        return owner.missionXp().book().isEmpty() ? false
                : owner.missionXp().book().orElseThrow().slots().stream().anyMatch(slot ->
                slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING
                        && (slot.physicalProgress() == null
                        || slot.physicalProgress().inFlight().filter(attempt -> attempt.equals(livePhysical(player))).isEmpty()));
    }

    /**
     * Puts an unowned interrupted attempt on hold through holdInterrupted. A failure is only
     * logged, and the stored state stays as it was.
     */
    private static void recoverInterruptedMission(ServerPlayer player) {
        requireThread(player);
        if (!isWritablePlayer(player) || !WRITING.add(player.getUUID())) return;
        try {
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (!receiptAuthority(player, current) || craftCritical(current)) return;
            CharacterMissionPolicy.Owner owner = CharacterMissionPolicy.owner(current);
            if (!unownedAttempt(player, owner)) return;
            CharacterMissionPolicy.OwnerDecision decision = CharacterMissionPolicy.holdInterrupted(owner);
            if (decision.changed()) commit(player, current, decision.state().validatedStorage());
        } catch (RuntimeException recovery) {
            LoggerFactory.getLogger(CharacterProgressionOwner.class).error(
                    "Interrupted mission remains held for {}", player.getUUID(), recovery);
        } finally { WRITING.remove(player.getUUID()); }
    }

    /**
     * Applies an arbitrary change to legacy-style owner data. The mutation runs while WRITING is
     * held, so writers it calls are refused. The change is returned even when unchanged, and is
     * written only when changed.
     */
    public static Optional<CharacterOwnerData.Change> mutate(
            ServerPlayer player,
            Function<CharacterOwnerData, CharacterOwnerData.Change> mutation
    ) {
        requireThread(player);
        if (!isWritablePlayer(player) || player.isSpectator() || !WRITING.add(player.getUUID())) return Optional.empty();
        try {
            CharacterProgressionStorage current = Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get());
            if (current == null || current.ownerData().isEmpty()) return Optional.empty();
            // Owner data that the mission policy marks as writer-blocked is never mutated here.
            if (CharacterMissionPolicy.writerBlocked(current.ownerData().orElseThrow())) {
                return Optional.empty();
            }
            CharacterOwnerData.Change change = mutation.apply(current.ownerData().orElseThrow());
            if (change.changed()) {
                commit(player, current, CharacterProgressionStorage.owned(change.state()));
            }
            return Optional.of(change);
        } finally { WRITING.remove(player.getUUID()); }
    }

    /**
     * Single write path for every mutation. It refuses a non-writable player, delegates the
     * compare-and-install to TreeWriterPolicy with attachment getter and setter callbacks, then
     * reports the transition to the load provenance. A sync failure is logged, not thrown, and an
     * exception from the policy call skips the provenance notification.
     */
    private static void commit(
            ServerPlayer player,
            CharacterProgressionStorage before,
            CharacterProgressionStorage after
    ) {
        if (!isWritablePlayer(player)) {
            throw new IllegalStateException("Character player was replaced or held during transaction");
        }
        Optional<RuntimeException> syncFailure = TreeWriterPolicy.commit(
                before,
                after,
                () -> Zusatz.getExistingDataOrNull(
                        player, ModAttachments.CHARACTER_PROGRESSION.get()),
                value -> Zusatz.setData(
                        player, ModAttachments.CHARACTER_PROGRESSION.get(), value)
        );
        ((CharacterLoadProvenance.Access) player)
                .dtc$characterOwnerCommitted(before, after);
        syncFailure.ifPresent(error -> LoggerFactory.getLogger(CharacterProgressionOwner.class)
                .error("Character commit retained in memory; owner sync failed for {}",
                        player.getUUID(), error));
    }

    /**
     * Recovers an interrupted mission first, so the synced attachment already reflects any hold.
     */
    public static void syncExisting(ServerPlayer player) {
        requireThread(player);
        recoverInterruptedMission(player);
        if (Zusatz.getExistingDataOrNull(player, ModAttachments.CHARACTER_PROGRESSION.get()) != null) {
            player.syncData(ModAttachments.CHARACTER_PROGRESSION.get());
        }
    }

    /**
     * Resets all per-session state, including uncertainty holds, which are cleared nowhere else in
     * this class.
     */
    public static void clearSession() {
        WRITING.clear();
        MISSION_SESSIONS.clear();
        MISSION_ADOPTIONS.clear();
        CRAFT_SESSIONS.clear();
        UNCERTAIN_PURCHASES.clear();
        RESET_WRITERS.clear();
        RenewalTonicItem.clearFinishSessions();
        CharacterActivityService.clearSession();
    }

    /**
     * putIfAbsent keeps the first recorded reference; null arguments throw.
     */
    static void holdUncertainPurchase(UUID playerId, WeakReference<ServerPlayer> owner) {
        UNCERTAIN_PURCHASES.putIfAbsent(Objects.requireNonNull(playerId), Objects.requireNonNull(owner));
    }

    static boolean blockedByPurchase(UUID playerId) {
        return UNCERTAIN_PURCHASES.containsKey(playerId);
    }

    /**
     * Writable means the player is current and not held by an uncertain outcome.
     */
    private static boolean isWritablePlayer(ServerPlayer player) {
        return isCurrentPlayer(player) && !blockedByPurchase(player.getUUID());
    }

    /**
     * A stale ServerPlayer, for example after respawn or relog, fails because the player list maps
     * the UUID to a different object.
     */
    private static boolean isCurrentPlayer(ServerPlayer player) {
        return !player.isRemoved()
                && player.level().getServer()
                .getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Throws rather than returns, so callers never run against the unsynchronized static maps off
     * the server thread.
     */
    private static void requireThread(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Character owner requires server thread");
        }
    }

    /**
     * COMMITTED means confirmed by identity readback, BUSY means the writer slot was taken,
     * UNAVAILABLE means refused before writing, and UNCONFIRMED means the outcome is unknown or
     * the attempt failed.
     */
    enum ActivityCommit { COMMITTED, BUSY, UNAVAILABLE, UNCONFIRMED }

    /**
     * attempt is null for the uncertain marker; the weak reference lets session checks reject
     * entries that belong to another player object.
     */
    private record MissionSession(
            WeakReference<ServerPlayer> player,
            MissionPhysicalProgress.Attempt attempt,
            boolean uncertain
    ) {}

    /**
     * The owner token of a repair view. connection is typed as Object because it is only compared
     * by identity.
     */
    private record RepairOwnerObservation(
            ServerPlayer player,
            ServerLevel level,
            Object connection,
            long tick,
            CharacterProgressionStorage storage,
            ProgressionData legacy,
            CharacterLoadProvenance.ReleaseObservation proof,
            CharacterSkillRanks.Snapshot ranks,
            CharacterProgressionApi.Snapshot ledger
    ) {
    }
}
