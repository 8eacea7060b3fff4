/*
 * Runs a server-side crafting station that keeps fuel in slot 0 and finished items in slots 1 to
 * 6, and holds a queue of up to four jobs of which only the head job progresses. queue and cancel
 * run on the server when a player has the station's menu open; serverTick advances the head job
 * one tick at a time, burns fuel and delivers finished units. Jobs whose snapshot carries craft
 * evidence are "tracked" and mirror every step in an owner record reached through
 * StationCraftOwnerAccess: issue, confirm payment, begin and complete each unit, or begin and
 * confirm a cancel. When a tracked step fails partway, the job and the owner record are both put
 * on hold. The changing flag is shared by queue, cancel, serverTick and removal so that none of
 * them runs inside another.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.challenge.ChallengeRuntime;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.registry.ModBlockEntities;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

// Shared multi-slot crafting station: fuel at 0, outputs at 1..6.
// At most four jobs are queued; only the first job consumes fuel and progresses.
public final class StationBlockEntity extends BlockEntity implements Container {
	/**
	 * Slot layout: slot 0 holds fuel and slots 1 through 6 hold output, so SIZE is 1 + 6 = 7.
	 */
	public static final int FUEL_SLOT = 0;
	public static final int OUTPUT_START = 1;
	public static final int OUTPUT_SLOTS = 6;
	public static final int SIZE = OUTPUT_START + OUTPUT_SLOTS;
	public static final int MAX_JOBS = 4;
	public static final int MAX_JOB_COUNT = 64;
	/**
	 * The status codes are saved and also sent to clients in getUpdateTag; serverTick recomputes
	 * the status on every tick.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_WORKING = 1;
	public static final int STATUS_NO_FUEL = 2;
	public static final int STATUS_OUTPUT_FULL = 3;
	public static final int STATUS_HELD = 4;
	/**
	 * installOutput and outputSlots treat indices OUTPUT_START to SIZE-1 as one block of six
	 * slots.
	 */
	private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

	/**
	 * The head element is the only job serverTick processes. queue refuses to grow the list past
	 * MAX_JOBS, and loadAdditional reads at most MAX_JOBS entries.
	 */
	private final List<Job> jobs = new ArrayList<>();
	private final StationRemovalContents removalContents = new StationRemovalContents();
	/**
	 * Counts down the ticks of burn left. It drops by one per working tick, and by one per idle
	 * tick while no tracked head job is held.
	 */
	private int litTime;
	/**
	 * Holds the full burn time of the last fuel item consumed, so the fraction still burning can
	 * be shown against litTime.
	 */
	private int litDuration;
	private int status;
	/**
	 * Holds the tick time of the head job's recipe. It is reset to 0 when the queue empties or the
	 * head job is cancelled.
	 */
	private int currentTotal;
	/**
	 * Stores the game time of the last work sound; workSounds plays at most once every 36 ticks.
	 */
	private long lastSound;
	/**
	 * Guards against reentry. queue and cancel return a refusal while it is set, and serverTick
	 * skips the tick.
	 */
	private boolean changing;
	/**
	 * consumeFuel sets this when a fuel's crafting remainder cannot fit into the output slots.
	 * serverTick then reports OUTPUT_FULL instead of NO_FUEL.
	 */
	private boolean fuelOutputBlocked;
	/**
	 * A random id minted on the first tracked queue and saved under "craft_station". It is part of
	 * every tracked job's terms, and trackedReady requires it to match.
	 */
	private @Nullable UUID craftStationId;
	/**
	 * Holds the raw saved tag when the stored station id is not a canonical UUID string. While it
	 * is set, tracked queueing is refused and trackedReady fails. It is written back unchanged on
	 * save.
	 */
	private @Nullable Tag invalidCraftStationId;

	public StationBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.STATION.get(), pos, state);
	}

	public StationKind kind() {
		// Falls back to FORGE when the block at this position is not a StationBlock.
		return getBlockState().getBlock() instanceof StationBlock station ? station.kind() : StationKind.FORGE;
	}

	public List<Job> jobs() {
		// Returns a copy so callers cannot reorder or resize the queue. The Job objects inside are
		// still the live ones.
		return List.copyOf(jobs);
	}

	public int litTime() {
		return litTime;
	}

	public int litDuration() {
		return litDuration;
	}

	public int status() {
		return status;
	}

	public int currentTotal() {
		return currentTotal;
	}

	public boolean working() {
		return status == STATUS_WORKING;
	}

	// Queue the given carried/inventory materials. The job records inputs now, but the result is minted only at the end.
	public QueueResult queue(Player player, StationRecipes.View requestedView, int count) {
		// These cheap refusals come before the QUEUE_FULL check, so a full queue is reported only
		// to a managed player with a valid count.
		if (requestedView == null
				|| !managed(player)
				|| changing
				|| !StationQuantityRules.jobCount(count)) {
			return QueueResult.UNAVAILABLE;
		}
		if (jobs.size() >= MAX_JOBS) {
			return QueueResult.QUEUE_FULL;
		}

		// Raising the flag here means a tick or a cancel cannot run while the inventory is being
		// charged; the finally block always clears it.
		changing = true;
		try {
			ServerLevel level = (ServerLevel) this.level;
			ServerPlayer serverPlayer = (ServerPlayer) player;
			// The client's view is only used as a key. The server's own recipe holder is looked
			// up, and its view must have the same terms, so a stale or altered request is
			// rejected.
			RecipeHolder<?> holder = level.getServer().getRecipeManager().byKey(requestedView.key()).orElse(null);
			if (holder == null || !StationRecipes.supports(holder, kind())) return QueueResult.UNAVAILABLE;
			StationRecipes.View view = StationRecipes.view(holder);
			if (view == null || !StationRecipes.sameTerms(requestedView, view)) return QueueResult.UNAVAILABLE;
			// The knowledge generation is captured before the knowledge check. queueStillMatches
			// compares against it to detect any gate change between the check and the payment.
			long generation = KnowledgeRecipeGateManager.generation();
			if (!knowledge(player, view)) return QueueResult.LOCKED;

			NonNullList<ItemStack> inventory = player.getInventory().getNonEquipmentItems();
			boolean creative = player.getAbilities().instabuild;
			// Only non-creative, non-spectator players crafting a recipe that has a known craft
			// profile go through the craft contract.
			boolean tracked = !creative
					&& !player.isSpectator()
					&& StationCraftProfiles.known(view.id().toString());
			CharacterCraftContract.Snapshot craftBefore = tracked
					? StationCraftOwnerAccess.read(level, serverPlayer)
					: CharacterCraftContract.Snapshot.unavailable();
			// For a LEGACY_OWNER record the job is queued the untracked way. The owner record must
			// still read the same just before the inventory changes.
			boolean audit = craftBefore.status() == CharacterCraftContract.ReadStatus.LEGACY_OWNER;
			// && binds tighter than ||, so a tracked, non-audit queue is refused when the owner
			// status is neither READY nor UNTRACKED, or when the profile does not match this kind
			// and recipe.
			if (tracked && !audit && (craftBefore.status() != CharacterCraftContract.ReadStatus.READY
					&& craftBefore.status() != CharacterCraftContract.ReadStatus.UNTRACKED
					|| !StationCraftProfiles.matches(kind(), holder, view))) {
				return QueueResult.UNAVAILABLE;
			}

			// Plans the payment without touching the inventory. It returns before and after copies
			// of every slot, or empty when the materials for count units are missing.
			Optional<StationStackPlan.Payment> paid = StationStackPlan.pay(inventory, view, count, creative);
			if (paid.isEmpty()) return QueueResult.MISSING;
			StationWorkshopAccess.Quote quote = null;
			if (tracked && !audit) {
				quote = StationWorkshopAccess.quote(level, serverPlayer, kind(), view, craftBefore.ownerRevision());
				if (quote == null) return QueueResult.UNAVAILABLE;
			}
			// A tracked job takes its tick time from the workshop quote instead of from the
			// recipe.
			StationRecipes.View jobView = quote == null
					? view
					: new StationRecipes.View(view.id(), view.inputs(), view.result(), quote.ticks());
			// The snapshot freezes the owner, the creative flag, the kind, the view and the paid
			// units, and later refunds are computed from it.
			Optional<StationJobSnapshot> snapshot = StationJobSnapshot.create(
					player.getUUID(), creative, kind(), jobView, paid.get().units(), level.registryAccess());
			if (snapshot.isEmpty()) return QueueResult.UNAVAILABLE;
			// Everything read so far is checked again right before anything is changed, because
			// the player or the recipes could have changed during the lookups.
			if (!queueStillMatches(serverPlayer, view, holder, generation, paid.get(), creative)) {
				return QueueResult.UNAVAILABLE;
			}
			if (tracked && !audit) {
				return queueTracked(level, serverPlayer, view, holder, generation, paid.get(), snapshot.get(), craftBefore, quote);
			}
			if (tracked && !craftBefore.equals(StationCraftOwnerAccess.read(level, serverPlayer))) {
				return QueueResult.UNAVAILABLE;
			}

			Job job = new Job(snapshot.get());
			// Only slots whose planned contents differ are written, so untouched slots keep their
			// stack objects.
			for (int i = 0; i < inventory.size(); i++) {
				if (!ItemStack.matches(paid.get().before().get(i), paid.get().after().get(i))) {
					inventory.set(i, paid.get().after().get(i));
				}
			}
			jobs.add(job);
			player.getInventory().setChanged();
			setChangedAndSync();
			return QueueResult.QUEUED;
		} finally {
			changing = false;
		}
	}

	/**
	 * Returns true only when the player is still managed, there is room for a job, the creative
	 * flag and the knowledge generation are unchanged, the recipe key still maps to the same
	 * holder instance, and the inventory still equals the planned "before" state. managed is
	 * checked both first and last.
	 */
	private boolean queueStillMatches(
			ServerPlayer player,
			StationRecipes.View view,
			RecipeHolder<?> holder,
			long expectedGeneration,
			StationStackPlan.Payment payment,
			boolean expectedCreative) {
		return managed(player)
				&& jobs.size() < MAX_JOBS
				&& expectedCreative == player.getAbilities().instabuild
				&& expectedGeneration == KnowledgeRecipeGateManager.generation()
				&& knowledge(player, view)
				&& ((ServerLevel) level).getServer().getRecipeManager().byKey(view.key()).orElse(null) == holder
				&& StationStackPlan.matches(player.getInventory().getNonEquipmentItems(), payment.before())
				&& managed(player);
	}

	/**
	 * Runs the tracked protocol. It enrolls the owner if needed, issues terms (PAYMENT_PENDING),
	 * charges the inventory, then confirms payment (READY). If it fails after the issue step and
	 * the job was not yet inserted, the issue is aborted; if it fails after insertion, the job and
	 * the owner record are held.
	 */
	private QueueResult queueTracked(
			ServerLevel level,
			ServerPlayer player,
			StationRecipes.View view,
			RecipeHolder<?> holder,
			long generation,
			StationStackPlan.Payment payment,
			StationJobSnapshot baseSnapshot,
			CharacterCraftContract.Snapshot expectedBefore,
			StationWorkshopAccess.Quote quote) {
		if (invalidCraftStationId != null) {
			return QueueResult.UNAVAILABLE;
		}
		// setChanged makes the newly minted id persist, so later ticks and reloads check the same
		// identity.
		if (craftStationId == null) {
			craftStationId = UUID.randomUUID();
			setChanged();
		}
		// The terms bind this job to the station id, dimension, packed position, recipe id, number
		// of paid units and the snapshot's input and output digests. trackedReady later checks the
		// first three.
		CharacterCraftContract.Terms terms = new CharacterCraftContract.Terms(
				craftStationId,
				level.dimension().identifier().toString(),
				worldPosition.asLong(),
				1,
				view.id().toString(),
				payment.units().size(),
				baseSnapshot.inputDigest(),
				baseSnapshot.outputDigest());
		if (!StationWorkshopAccess.current(level, player, quote, expectedBefore.ownerRevision())
				|| !queueStillMatches(player, view, holder, generation, payment, false)) {
			return QueueResult.UNAVAILABLE;
		}
		// An UNTRACKED owner is enrolled first. Its READY snapshot replaces expectedBefore, so
		// later revisions come from the enrolled state.
		if (expectedBefore.status() == CharacterCraftContract.ReadStatus.UNTRACKED) {
			CharacterCraftContract.Result enroll = StationCraftOwnerAccess.call(
					level, player, expectedBefore,
					new CharacterCraftContract.Enroll(StationCraftOwnerAccess.revisions(expectedBefore)));
			if (enroll.code() != CharacterCraftContract.Code.COMMITTED
					|| enroll.snapshot().status() != CharacterCraftContract.ReadStatus.READY) {
				return QueueResult.UNAVAILABLE;
			}
			expectedBefore = enroll.snapshot();
		}
		if (!StationWorkshopAccess.current(level, player, quote, expectedBefore.ownerRevision())
				|| !queueStillMatches(player, view, holder, generation, payment, false)) {
			return QueueResult.UNAVAILABLE;
		}

		// The changed slots are worked out before the issue call so that the charge step after it
		// is only a write.
		boolean[] movedSlots = new boolean[payment.before().size()];
		for (int i = 0; i < movedSlots.length; i++) {
			movedSlots[i] = !ItemStack.matches(payment.before().get(i), payment.after().get(i));
		}
		if (!StationWorkshopAccess.current(level, player, quote, expectedBefore.ownerRevision())
				|| !queueStillMatches(player, view, holder, generation, payment, false)) {
			return QueueResult.UNAVAILABLE;
		}
		CharacterCraftContract.Result before = StationCraftOwnerAccess.call(
				level, player, expectedBefore, new CharacterCraftContract.Issue(
						StationCraftOwnerAccess.revisions(expectedBefore), terms));
		if (before.code() != CharacterCraftContract.Code.COMMITTED
				|| before.snapshot().status() != CharacterCraftContract.ReadStatus.READY) {
			return QueueResult.UNAVAILABLE;
		}
		CharacterCraftContract.Tracking tracking = before.snapshot().tracking().orElseThrow();
		// The new job is taken as the last one in the owner's tracking. Its terms must equal the
		// issued terms, with no completed units and still awaiting payment.
		CharacterCraftContract.Job authoritative = tracking.jobs().getLast();
		if (!tracking.player().equals(player.getUUID())
				|| !authoritative.terms().equals(terms)
				|| authoritative.completedUnits() != 0
				|| authoritative.phase() != CharacterCraftContract.Phase.PAYMENT_PENDING) {
			return QueueResult.UNAVAILABLE;
		}

		StationCraftEvidence evidence = new StationCraftEvidence(
				new CharacterCraftContract.Key(tracking.epoch(), authoritative.sequence()),
				authoritative.jobId(),
				terms,
				0,
				false,
				true);
		StationJobSnapshot snapshot = baseSnapshot.withCraft(evidence);
		Job job = new Job(snapshot);
		// These two flags decide the rollback in finally: not inserted leads to AbortUnpaid,
		// inserted but unconfirmed leads to a hold.
		boolean inserted = false;
		boolean paid = false;
		try {
			if (!StationWorkshopAccess.current(level, player, quote, before.snapshot().ownerRevision())
					|| !queueStillMatches(player, view, holder, generation, payment, false)
					|| !before.snapshot().equals(StationCraftOwnerAccess.read(level, player))) {
				return QueueResult.UNAVAILABLE;
			}
			// The job is added before the inventory is charged. From here on, any failure holds
			// the job rather than losing the paid materials.
			jobs.add(job);
			inserted = true;
			NonNullList<ItemStack> inventory = player.getInventory().getNonEquipmentItems();
			for (int i = 0; i < movedSlots.length; i++) {
				if (movedSlots[i]) {
					inventory.set(i, payment.after().get(i));
				}
			}
			// After the writes, the station, the owner record, the job and the charged inventory
			// are all verified before the payment is reported.
			if (!live()
					|| !StationCraftOwnerAccess.current(level, player)
					|| !jobs.contains(job)
					|| !StationStackPlan.matches(inventory, payment.after())
					|| !live()
					|| !StationCraftOwnerAccess.current(level, player)
					|| !jobs.contains(job)) {
				return QueueResult.UNAVAILABLE;
			}
			// The local snapshot is marked paid and held before ConfirmPayment, so if the confirm
			// does not complete, the saved job already records the payment.
			evidence = evidence.paidAndHeld();
			job.snapshot = baseSnapshot.withCraft(evidence);
			setChanged();
			player.getInventory().setChanged();
			if (!live() || !jobs.contains(job) || !StationCraftOwnerAccess.current(level, player)) {
				return QueueResult.UNAVAILABLE;
			}

			// ConfirmPayment carries the job key and the inputs digest. The owner job must come
			// back in READY.
			CharacterCraftContract.Result confirmed = StationCraftOwnerAccess.call(
					level, player, before.snapshot(), new CharacterCraftContract.ConfirmPayment(
							StationCraftOwnerAccess.revisions(before.snapshot()),
							evidence.key(), terms.inputsDigest()));
			if (confirmed.code() != CharacterCraftContract.Code.COMMITTED
					|| !StationCraftOwnerAccess.at(confirmed.snapshot(), player.getUUID(), evidence,
					CharacterCraftContract.Phase.READY)
					|| !live()
					|| !jobs.contains(job)) {
				return QueueResult.UNAVAILABLE;
			}
			// Clearing the hold to ready lets trackedReady pass and serverTick start the job.
			job.snapshot = job.snapshot.withCraft(evidence.ready());
			paid = true;
			setChangedAndSync();
			return QueueResult.QUEUED;
		} finally {
			if (!paid) {
				if (!inserted) {
					StationCraftOwnerAccess.call(level, player, before.snapshot(),
							new CharacterCraftContract.AbortUnpaid(
									StationCraftOwnerAccess.revisions(before.snapshot()), evidence.key()));
				} else {
					holdJob(job);
					StationCraftOwnerAccess.hold(level, player, evidence);
				}
			}
		}
	}

	/**
	 * Combines the station kind, recipe id, catalog readiness, the player's knowledge data and the
	 * gate lookup into a single decision.
	 */
	private boolean knowledge(Player player, StationRecipes.View view) {
		return StationKnowledgeAccess.allowed(kind(), view.id(),
				KnowledgeRecipeGateManager.catalogReady(),
				KnowledgeService.data(player),
				KnowledgeRecipeGateManager::gate);
	}

	/**
	 * Requires the server thread, a station block that is not removed and still in place, and the
	 * level still mapping this position to this exact instance.
	 */
	private boolean live() {
		return level instanceof ServerLevel level && level.getServer().isSameThread()
				&& !isRemoved()
				&& getBlockState().getBlock() instanceof StationBlock
				&& level.getBlockEntity(worldPosition) == this;
	}

	/**
	 * Requires the same online ServerPlayer object in this level, within reach, on the server
	 * thread, with a StationMenu open on this station. Every player action and queueStillMatches
	 * depends on it.
	 */
	boolean managed(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)
				|| !(level instanceof ServerLevel level)
				|| !(getBlockState().getBlock() instanceof StationBlock)
				|| isRemoved()
				|| serverPlayer.isRemoved()
				|| serverPlayer.level() != level
				|| !level.getServer().isSameThread()
				|| level.getServer().getPlayerList().getPlayer(serverPlayer.getUUID()) != serverPlayer
				|| level.getBlockEntity(worldPosition) != this
				|| !stillValid(serverPlayer)
				|| !(serverPlayer.containerMenu instanceof StationMenu menu
						&& menu.uses(this))) {
			return false;
		}
		return true;
	}

	// Cancelled jobs refund the still-unproduced remainder of the frozen input snapshot.
	public boolean cancel(Player player, int jobIndex) {
		if (!managed(player) || changing || jobIndex < 0 || jobIndex >= jobs.size()) {
			return false;
		}
		Job job = jobs.get(jobIndex);
		if (job.snapshot == null || !job.snapshot.owner().equals(player.getUUID())) return false;
		changing = true;
		try {
			if (job.snapshot.craft().isPresent()) {
				return cancelTracked((ServerPlayer) player, jobIndex, job);
			}
			// The refund is planned on a copy of the output slots. If it does not fit, insert
			// returns empty and cancel returns false with nothing changed.
			List<ItemStack> outputSnapshot = StationStackPlan.copy(outputSlots());
			Optional<List<ItemStack>> refunded = StationStackPlan.insert(
					outputSnapshot, job.snapshot.refund(), this::getMaxStackSize);
			// The job at the index and the output slots are checked again, so the index still
			// points at the same job and the plan is still accurate.
			if (refunded.isEmpty()
					|| !managed(player)
					|| jobs.get(jobIndex) != job
					|| !StationStackPlan.matches(outputSlots(), outputSnapshot)) {
				return false;
			}
			installOutput(refunded.get());
			jobs.remove(jobIndex);
			// Removing the head job clears currentTotal; the next tick fills it in from the new
			// head.
			if (jobIndex == 0) currentTotal = 0;
			setChangedAndSync();
			return true;
		} finally {
			changing = false;
		}
	}

	/**
	 * Runs BeginCancel (CANCELLING), installs the refund, removes the job, then runs
	 * ConfirmCancel. If the confirm is not committed, finally holds the job and the owner record.
	 */
	private boolean cancelTracked(ServerPlayer player, int jobIndex, Job job) {
		ServerLevel level = (ServerLevel) this.level;
		StationJobSnapshot snapshot = job.snapshot;
		StationCraftEvidence evidence = snapshot.craft().orElseThrow();
		if (!trackedReady(job, player)) return false;
		List<ItemStack> outputSnapshot = StationStackPlan.copy(outputSlots());
		Optional<List<ItemStack>> refunded = StationStackPlan.insert(
				outputSnapshot, snapshot.refund(), this::getMaxStackSize);
		if (refunded.isEmpty()) return false;
		// The owner record must show this job as READY before the cancel begins.
		CharacterCraftContract.Snapshot before = StationCraftOwnerAccess.read(level, player);
		if (!StationCraftOwnerAccess.at(before, player.getUUID(), evidence,
				CharacterCraftContract.Phase.READY)) return false;
		boolean closed = false;
		try {
			CharacterCraftContract.Result begun = StationCraftOwnerAccess.call(
					level, player, before,
					new CharacterCraftContract.BeginCancel(
							StationCraftOwnerAccess.revisions(before), evidence.key()));
			if (begun.code() != CharacterCraftContract.Code.COMMITTED
					|| !StationCraftOwnerAccess.at(begun.snapshot(), player.getUUID(), evidence,
					CharacterCraftContract.Phase.CANCELLING)) {
				return false;
			}
			CharacterCraftContract.Job authoritative = StationCraftOwnerAccess.job(
					begun.snapshot(), player.getUUID(), evidence).orElseThrow();
			CharacterCraftContract.Attempt attempt = authoritative.attempt().orElseThrow();
			// The open attempt must be a CANCEL at the unit index equal to the completed count,
			// and the local station state must match what was planned before the call.
			if (attempt.kind() != CharacterCraftContract.AttemptKind.CANCEL
					|| attempt.unit() != evidence.completed()
					|| !managed(player)
					|| jobIndex >= jobs.size()
					|| jobs.get(jobIndex) != job
					|| job.snapshot != snapshot
					|| !StationStackPlan.matches(outputSlots(), outputSnapshot)
					|| !begun.snapshot().equals(StationCraftOwnerAccess.read(level, player))) {
				return false;
			}
			// The job is marked as refunding and its counters are zeroed before the outputs
			// change.
			job.snapshot = snapshot.withCraft(evidence.attemptingRefund());
			job.remaining = 0;
			job.progress = 0;
			installOutput(refunded.get());
			if (!live()
					|| !StationCraftOwnerAccess.current(level, player)
					|| !jobs.contains(job)
					|| !StationStackPlan.matches(outputSlots(), refunded.get())
					|| !live()
					|| !StationCraftOwnerAccess.current(level, player)
					|| !jobs.contains(job)) {
				return false;
			}
			jobs.remove(job);
			if (jobIndex == 0) currentTotal = 0;
			setChanged();
			// Reports the units left as terms.units minus completed; for example, 8 units with 3
			// done reports 5.
			closed = StationCraftOwnerAccess.call(level, player, begun.snapshot(),
					new CharacterCraftContract.ConfirmCancel(
							StationCraftOwnerAccess.revisions(begun.snapshot()), evidence.key(), attempt,
							evidence.terms().inputsDigest(), evidence.terms().units()
							- evidence.completed())).code()
					== CharacterCraftContract.Code.COMMITTED;
			setChangedAndSync();
			return closed;
		} finally {
			if (!closed) {
				holdJob(job);
				StationCraftOwnerAccess.hold(level, player, evidence);
			}
		}
	}

	/**
	 * Ticks only on the server while the entity is live and no other operation is running, and
	 * works only on the head job.
	 */
	public static void serverTick(
			Level level, BlockPos pos, BlockState state, StationBlockEntity entity) {
		if (!(level instanceof ServerLevel serverLevel)
				|| entity.level != level
				|| !entity.live()
				|| entity.changing) return;
		entity.changing = true;
		try {
			int oldStatus = entity.status;
			boolean changed = false;
			if (entity.jobs.isEmpty()) {
				entity.status = STATUS_IDLE;
				entity.currentTotal = 0;
			} else {
				Job job = entity.jobs.getFirst();
				// A snapshot job builds its view from the frozen recipe, result and time, with no
				// inputs. A job whose saved snapshot could not be read gets no view and stays
				// HELD. A job with neither resolves its recipe from the manager.
				StationRecipes.View view = job.snapshot != null
						? new StationRecipes.View(
								job.snapshot.recipe(), List.of(),
								job.snapshot.result(), job.snapshot.time())
						: job.invalidSnapshot != null
						? null
						: StationRecipes.find(serverLevel, job.recipe).orElse(null);
				if (view == null
						|| (job.snapshot != null
								&& job.snapshot.craft().isPresent()
								&& !entity.trackedReady(job, entity.craftPlayer(job)))) {
					entity.status = STATUS_HELD;
				} else {
					entity.currentTotal = view.time();
					entity.status = STATUS_IDLE;
					// A job whose progress is already full only retries delivery, for example
					// after the output slots were full on an earlier tick.
					if (job.progress >= view.time()) {
						if (entity.deliverCompleted(job, view.result())) {
							changed = true;
							entity.status = STATUS_IDLE;
						} else if (entity.status != STATUS_HELD) {
							entity.status = STATUS_OUTPUT_FULL;
						}
					} else if (entity.kind().usesFuel()
							&& entity.litTime <= 0
							&& !entity.consumeFuel(serverLevel)) {
						entity.status = entity.fuelOutputBlocked ? STATUS_OUTPUT_FULL : STATUS_NO_FUEL;
					} else if (job.snapshot != null
							&& job.snapshot.craft().isPresent()
							&& !entity.trackedReady(job, entity.craftPlayer(job))) {
						entity.status = STATUS_HELD;
					} else {
						// Progress rises one per working tick. With a time of 200, the unit is
						// delivered on the tick where progress reaches 200, and fuel burns in step
						// with it.
						entity.status = STATUS_WORKING;
						if (entity.kind().usesFuel()) entity.litTime--;
						job.progress++;
						if (job.snapshot != null) {
							job.snapshot = job.snapshot.progress(job.progress);
						}
						if (job.progress >= view.time()) {
							if (entity.deliverCompleted(job, view.result())) {
								serverLevel.playSound(null, pos,
										entity.kind() == StationKind.FORGE
										? SoundEvents.SMITHING_TABLE_USE
										: entity.kind() == StationKind.CEMENT_MIXER
										? SoundEvents.GRAVEL_BREAK
										: SoundEvents.BREWING_STAND_BREW,
										SoundSource.BLOCKS, 0.7f, 1.0f);
							} else if (entity.status != STATUS_HELD) {
								entity.status = STATUS_OUTPUT_FULL;
							}
						}
						changed = true;
						entity.workSounds(serverLevel, pos);
					}
				}
			}
			// While the head tracked job is held, the burn time is kept instead of running down.
			boolean held = entity.status == STATUS_HELD
					&& !entity.jobs.isEmpty()
					&& entity.jobs.getFirst().snapshot != null
					&& entity.jobs.getFirst().snapshot.craft().isPresent();
			// Outside of work, remaining burn keeps decaying one tick at a time, the way a furnace
			// does.
			if (entity.status != STATUS_WORKING && !held && !changed && entity.kind().usesFuel() && entity.litTime > 0) {
				entity.litTime--;
				changed = true;
			}
			boolean lit = entity.status == STATUS_WORKING || entity.litTime > 0;
			if (state.hasProperty(StationBlock.LIT)
					&& state.getValue(StationBlock.LIT) != lit) {
				// Flag 2 sends the change to clients without updating neighbours; the state
				// changes only when LIT differs.
				level.setBlock(pos, state.setValue(StationBlock.LIT, lit), 2);
			}
			// A status change is synced to clients because getUpdateTag carries the status; other
			// changes are only marked for saving.
			if (oldStatus != entity.status) entity.setChangedAndSync();
			else if (changed) entity.setChanged();
		} finally {
			entity.changing = false;
		}
	}

	/**
	 * Returns null when the owner is offline, which makes trackedReady fail and holds the job.
	 */
	private @Nullable ServerPlayer craftPlayer(Job job) {
		return level instanceof ServerLevel level && job.snapshot != null
				? level.getServer().getPlayerList().getPlayer(job.snapshot.owner())
				: null;
	}

	/**
	 * Requires a paid, unheld job with units left, station id, position and dimension equal to its
	 * terms, and the owner record showing it READY.
	 */
	private boolean trackedReady(Job job, @Nullable ServerPlayer player) {
		if (player == null || !live() || job.snapshot == null) return false;
		StationCraftEvidence evidence = job.snapshot.craft().orElseThrow();
		return evidence.paid()
				&& !evidence.held()
				&& evidence.completed() < evidence.terms().units()
				&& invalidCraftStationId == null
				&& evidence.terms().stationId().equals(craftStationId)
				&& evidence.terms().position() == worldPosition.asLong()
				&& evidence.terms().dimension().equals(level.dimension().identifier().toString())
				&& StationCraftOwnerAccess.at(StationCraftOwnerAccess.read((ServerLevel) level, player),
				job.snapshot.owner(), evidence, CharacterCraftContract.Phase.READY);
	}

	/**
	 * Only tracked jobs can be held. Held evidence makes trackedReady false, so serverTick keeps
	 * the job in HELD.
	 */
	private void holdJob(Job job) {
		if (job.snapshot != null && job.snapshot.craft().isPresent()) {
			job.snapshot = job.snapshot.withCraft(
					job.snapshot.craft().orElseThrow().hold());
			status = STATUS_HELD;
			setChanged();
		}
	}

	// Puts one finished unit into the output slots; tracked jobs go through the craft contract first.
	private boolean deliverCompleted(Job job, ItemStack stack) {
		if (job.snapshot != null && !job.snapshot.craft().isEmpty()) {
			ServerPlayer player = craftPlayer(job);
			if (!trackedReady(job, player)) {
				status = STATUS_HELD;
				return false;
			}
			ServerLevel level = (ServerLevel) this.level;
			StationJobSnapshot snapshot = job.snapshot;
			StationCraftEvidence evidence = snapshot.craft().orElseThrow();
			// The placement is planned before the contract call. If the stack cannot fit, nothing
			// is started and the caller reports OUTPUT_FULL.
			List<ItemStack> outputSnapshot = StationStackPlan.copy(outputSlots());
			Optional<List<ItemStack>> desired = StationStackPlan.insert(
					outputSnapshot, List.of(stack), this::getMaxStackSize);
			if (desired.isEmpty()) return false;
			CharacterCraftContract.Snapshot before = StationCraftOwnerAccess.read(level, player);
			if (!StationCraftOwnerAccess.at(before, player.getUUID(), evidence,
					CharacterCraftContract.Phase.READY)) {
				status = STATUS_HELD;
				return false;
			}
			boolean committed = false;
			try {
				CharacterCraftContract.Result result = StationCraftOwnerAccess.call(level, player, before,
						new CharacterCraftContract.BeginUnit(
								StationCraftOwnerAccess.revisions(before), evidence.key()));
				if (result.code() != CharacterCraftContract.Code.COMMITTED
						|| !StationCraftOwnerAccess.at(result.snapshot(), player.getUUID(), evidence,
						CharacterCraftContract.Phase.APPLYING)) {
					return false;
				}
				CharacterCraftContract.Attempt attempt = StationCraftOwnerAccess.job(
						result.snapshot(), player.getUUID(), evidence).orElseThrow().attempt().orElseThrow();
				// The open attempt must be a UNIT at the current completed index, and the station
				// must be unchanged since planning.
				if (attempt.kind() != CharacterCraftContract.AttemptKind.UNIT
						|| attempt.unit() != evidence.completed()
						|| !live()
						|| !jobs.contains(job)
						|| job.snapshot != snapshot
						|| !StationCraftOwnerAccess.current(level, player)
						|| !StationStackPlan.matches(outputSlots(), outputSnapshot)
						|| !result.snapshot().equals(StationCraftOwnerAccess.read(level, player))) {
					return false;
				}
				StationCraftEvidence attempting = evidence.attemptingUnit();
				job.snapshot = snapshot.withCraft(attempting);
				// remaining comes from the snapshot after the attempt, and progress restarts for
				// the next unit.
				job.remaining = job.snapshot.remaining();
				job.progress = 0;
				installOutput(desired.get());
				if (!live()
						|| !jobs.contains(job)
						|| !StationCraftOwnerAccess.current(level, player)
						|| !StationStackPlan.matches(outputSlots(), desired.get())
						|| !live()
						|| !jobs.contains(job)
						|| !StationCraftOwnerAccess.current(level, player)) {
					return false;
				}
				CharacterCraftContract.Result complete = StationCraftOwnerAccess.call(level, player, result.snapshot(),
						new CharacterCraftContract.CompleteUnit(
								StationCraftOwnerAccess.revisions(result.snapshot()),
								evidence.key(), attempt, evidence.terms().outputDigest(), stack.getCount()));
				if (!StationCraftOwnerAccess.completed(complete, player.getUUID(), attempting)
						|| !live()
						|| !jobs.contains(job)) {
					return false;
				}
				// The finished job is removed by identity; otherwise the job returns to ready for
				// its next unit.
				if (job.remaining == 0) jobs.remove(job);
				else job.snapshot = job.snapshot.withCraft(attempting.ready());
				committed = true;
				setChanged();
				// The challenge runtime is told about the unit only after the owner record commits
				// it.
				ChallengeRuntime.stationCrafted(player, stack);
				return true;
			} finally {
				if (!committed) {
					holdJob(job);
					StationCraftOwnerAccess.hold(level, player, evidence);
				}
			}
		}
		if (!output(stack)) return false;
		complete(job);
		return true;
	}

	/**
	 * Counts one unit done. For example, remaining 3 becomes 2 and the frozen snapshot records one
	 * more completed unit, while remaining 1 removes the head job.
	 */
	private void complete(Job job) {
		job.remaining--;
		job.progress = 0;
		if (job.remaining <= 0) {
			jobs.removeFirst();
		} else if (job.snapshot != null) {
			job.snapshot = job.snapshot.completedOne();
		}
	}

	private void workSounds(ServerLevel level, BlockPos pos) {
		long gameTime = level.getGameTime();
		// Plays at most once every 36 game ticks.
		if (gameTime - lastSound < 36L) return;
		lastSound = gameTime;
		// Gives a pitch between 0.9 and 1.1.
		float pitch = 0.9f + level.getRandom().nextFloat() * 0.2f;
		if (kind() == StationKind.CEMENT_MIXER) {
			level.playSound(null, pos, SoundEvents.GRAVEL_STEP, SoundSource.BLOCKS, 0.7f,
					0.6f + level.getRandom().nextFloat() * 0.2f);
			level.playSound(null, pos, SoundEvents.MINECART_RIDING, SoundSource.BLOCKS, 0.12f, 0.5f);
			level.sendParticles(
					new BlockParticleOption(
							ParticleTypes.FALLING_DUST, Blocks.GRAVEL.defaultBlockState()),
					pos.getX() + 1.3d, pos.getY() + 1.5d, pos.getZ() + 0.5d, 3,
					0.25d, 0.1d, 0.25d, 0.0d);
			return;
		}
		if (kind() == StationKind.FORGE) {
			level.playSound(null, pos, SoundEvents.BLASTFURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.9f, pitch);
			if (level.getRandom().nextInt(3) == 0) {
				level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.15f, 0.6f);
			}
			return;
		}
		level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 0.8f, pitch);
		if (level.getRandom().nextInt(2) == 0) {
			level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.25f, pitch);
		}
	}

	/**
	 * Works on copies and writes nothing until every check passes, so a false result leaves both
	 * the fuel and the outputs untouched.
	 */
	private boolean consumeFuel(ServerLevel level) {
		fuelOutputBlocked = false;
		ItemStack fuel = items.get(FUEL_SLOT).copy();
		if (fuel.isEmpty()) return false;
		ItemStack burnProbe = fuel.copy();
		// Burn time comes from the fuel values for blasting; items with no burn time are not fuel
		// here.
		int burnTime = burnProbe.getBurnTime(RecipeType.BLASTING, level.fuelValues());
		if (burnTime <= 0) return false;
		ItemStackTemplate remainderTemplate = burnProbe.getCraftingRemainder();
		ItemStack remainder = remainderTemplate == null ? ItemStack.EMPTY : remainderTemplate.create();

		ItemStack nextFuel = fuel.copy();
		nextFuel.shrink(1);
		List<ItemStack> outputSnapshot = StationStackPlan.copy(outputSlots());
		List<ItemStack> desired = outputSnapshot;
		// When the last fuel item is used, its remainder stays in the fuel slot; otherwise it goes
		// into the outputs, and if they are full no fuel is burned.
		if (!remainder.isEmpty()) {
			if (nextFuel.isEmpty()) {
				nextFuel = remainder;
			} else {
				Optional<List<ItemStack>> placed = StationStackPlan.insert(
						outputSnapshot, List.of(remainder), this::getMaxStackSize);
				if (placed.isEmpty()) {
					fuelOutputBlocked = true;
					return false;
				}
				desired = placed.get();
			}
		}
		// The fuel slot and outputs must still match what was planned.
		if (!live()
				|| !ItemStack.matches(items.get(FUEL_SLOT), fuel)
				|| !StationStackPlan.matches(outputSlots(), outputSnapshot)) {
			return false;
		}
		items.set(FUEL_SLOT, nextFuel);
		installOutput(desired);
		litTime = burnTime;
		litDuration = burnTime;
		return true;
	}

	/**
	 * Returns a live subList view of items, so callers copy it before planning.
	 */
	private List<ItemStack> outputSlots() {
		return items.subList(OUTPUT_START, SIZE);
	}

	/**
	 * The replacement must have at least OUTPUT_SLOTS entries, in slot order.
	 */
	private void installOutput(List<ItemStack> replacement) {
		for (int i = 0; i < OUTPUT_SLOTS; i++) {
			items.set(OUTPUT_START + i, replacement.get(i));
		}
	}

	/**
	 * Places the product into the outputs only if it fits and the slots have not changed since the
	 * copy was taken.
	 */
	private boolean output(ItemStack product) {
		List<ItemStack> outputSnapshot = StationStackPlan.copy(outputSlots());
		Optional<List<ItemStack>> placed = StationStackPlan.insert(
				outputSnapshot, List.of(product), this::getMaxStackSize);
		if (placed.isEmpty()) return false;
		if (!live() || !StationStackPlan.matches(outputSlots(), outputSnapshot)) return false;
		installOutput(placed.get());
		return true;
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		if (!(level instanceof ServerLevel level)
				|| !level.getServer().isSameThread()
				|| isRemoved()
				|| !worldPosition.equals(pos)
				|| level.getBlockEntity(pos) != this
				|| !(state.getBlock() instanceof StationBlock block)
				|| block.kind() != kind()
				|| state.getValue(StationBlock.PART) != 0
				|| level.getBlockState(pos).is(state.getBlock())) {
			return;
		}
		// The tracked snapshots are collected before take, which empties the station.
		List<StationJobSnapshot> live = jobs.stream()
				.filter(job -> job.snapshot != null && job.snapshot.craft().isPresent())
				.map(job -> job.snapshot)
				.toList();
		// Contents are taken out of the station before holds are placed and items are dropped.
		Optional<List<ItemStack>> contents = removalContents.take(items, jobs);
		if (contents.isEmpty()) return;
		changing = true;
		currentTotal = 0;
		status = STATUS_IDLE;
		setChanged();
		// A hold is placed only for owners who are online.
		for (StationJobSnapshot snapshot : live) {
			ServerPlayer owner = level.getServer().getPlayerList().getPlayer(snapshot.owner());
			if (owner != null) {
				StationCraftOwnerAccess.hold(level, owner, snapshot.craft().orElseThrow());
			}
		}
		super.preRemoveSideEffects(pos, state);
		for (ItemStack item : contents.orElseThrow()) {
			Block.popResource(level, pos, item);
		}
	}

	/**
	 * getContainerSize returns SIZE (7) for the fuel slot plus the six output slots.
	 */
	@Override public int getContainerSize() { return SIZE; }
	@Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
	@Override public ItemStack getItem(int slot) { return items.get(slot); }
	@Override
	public ItemStack removeItem(int slot, int amount) {
		ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
		if (!stack.isEmpty()) setChanged();
		return stack;
	}
	/**
	 * Unlike removeItem, this does not mark the entity changed.
	 */
	@Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

	@Override
	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
		// The stack is stored first and then trimmed in place to the slot's limit.
		stack.limitSize(getMaxStackSize(stack));
		setChanged();
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// Only slot 0 accepts items, and only burnable fuel on kinds that use fuel, so outside
		// insertion can never fill the output slots.
		return slot == 0
				&& kind().usesFuel()
				&& level != null
				&& stack.getBurnTime(RecipeType.BLASTING, level.fuelValues()) > 0;
	}

	@Override
	public boolean stillValid(Player player) {
		return Container.stillValidBlockEntity(this, player);
	}

	@Override
	public void clearContent() {
		// Empties only the item slots; jobs, fuel timers and status are kept.
		items.replaceAll(ignored -> ItemStack.EMPTY);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		ContainerHelper.saveAllItems(output, items);
		output.putInt("lit", litTime);
		output.putInt("lit_max", litDuration);
		output.putInt("status", status);
		// An unreadable id is written back as it was read, so it is never replaced by a fresh one.
		if (invalidCraftStationId != null) {
			output.store("craft_station", StationJobSnapshot.RAW_CODEC, invalidCraftStationId);
		} else if (craftStationId != null) {
			output.store("craft_station", StationJobSnapshot.RAW_CODEC,
					StringTag.valueOf(craftStationId.toString()));
		}
		output.putInt("jobs", jobs.size());
		// Each job is stored under job<i> keys: recipe, remaining, progress and, when present, the
		// snapshot or the unreadable raw tag.
		for (int i = 0; i < jobs.size(); i++) {
			Job job = jobs.get(i);
			output.putString("job" + i, job.recipe.identifier().toString());
			output.putInt("job" + i + "_left", job.remaining);
			output.putInt("job" + i + "_progress", job.progress);
			if (job.snapshot != null) {
				output.store("job" + i + "_snapshot", StationJobSnapshot.RAW_CODEC, job.snapshot.raw());
			} else if (job.invalidSnapshot != null) {
				output.store(
						"job" + i + "_snapshot", StationJobSnapshot.RAW_CODEC, job.invalidSnapshot);
			}
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// The slots are cleared first, so slots missing from the save load as empty.
		items.replaceAll(ignored -> ItemStack.EMPTY);
		ContainerHelper.loadAllItems(input, items);
		litTime = input.getIntOr("lit", 0);
		litDuration = input.getIntOr("lit_max", 0);
		status = input.getIntOr("status", STATUS_IDLE);
		jobs.clear();
		craftStationId = null;
		invalidCraftStationId = null;
		Optional<Tag> stationIdentity = input.read("craft_station", StationJobSnapshot.RAW_CODEC);
		if (stationIdentity.isPresent()) {
			Tag raw = stationIdentity.orElseThrow();
			try {
				if (!(raw instanceof StringTag string)) {
					throw new IllegalArgumentException("Station UUID required");
				}
				UUID parsed = UUID.fromString(string.value());
				// Accepts only the string exactly as UUID.toString would print it, so an id that
				// differs only in letter case or formatting is kept as invalid.
				if (!parsed.toString().equals(string.value())) {
					throw new IllegalArgumentException("Noncanonical station UUID");
				}
				craftStationId = parsed;
			} catch (RuntimeException ignored) {
				invalidCraftStationId = raw.copy();
			}
		}
		// A saved count larger than MAX_JOBS is cut to MAX_JOBS; a missing count loads no jobs.
		int count = Math.min(MAX_JOBS, input.getIntOr("jobs", 0));
		for (int i = 0; i < count; i++) {
			Identifier id = Identifier.tryParse(input.getStringOr("job" + i, ""));
			Optional<Tag> rawSnapshot = input.read("job" + i + "_snapshot", StationJobSnapshot.RAW_CODEC);
			if (rawSnapshot.isPresent()) {
				Optional<StationJobSnapshot> snapshot = StationJobSnapshot.read(
						rawSnapshot.orElseThrow(), input.lookup());
				// A snapshot that cannot be read, or that belongs to another kind, becomes a
				// placeholder job with one unit that keeps the raw tag and is HELD every tick.
				if (snapshot.isEmpty() || snapshot.orElseThrow().kind() != kind()) {
					Job held = new Job(
							ResourceKey.create(Registries.RECIPE,
									id != null ? id : Identifier.fromNamespaceAndPath(
											"b7_survival", "held_job")),
							1, 0);
					held.invalidSnapshot = rawSnapshot.orElseThrow().copy();
					jobs.add(held);
				} else {
					jobs.add(new Job(snapshot.orElseThrow()));
				}
			} else if (id != null) {
				// An older entry without a snapshot gets at least 1 unit and progress of at least
				// 0. An entry with neither a snapshot nor a valid id is dropped.
				jobs.add(new Job(ResourceKey.create(Registries.RECIPE, id),
						Math.max(1, input.getIntOr("job" + i + "_left", 1)),
						Math.max(0, input.getIntOr("job" + i + "_progress", 0))));
			}
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag compound = new CompoundTag();
		compound.putInt("status", status);
		compound.putInt("lit", litTime);
		return compound;
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	private void setChangedAndSync() {
		setChanged();
		// Flag 2 pushes the update packet to clients without neighbour updates, and only on the
		// server.
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
		}
	}

	// A queued job; jobs without a snapshot resolve their recipe from the recipe manager when processed.
	public static final class Job {
		final ResourceKey<Recipe<?>> recipe;
		int remaining;
		int progress;
		@Nullable StationJobSnapshot snapshot;
		@Nullable Tag invalidSnapshot;

		/**
		 * remaining and progress start from the frozen snapshot's values.
		 */
		Job(StationJobSnapshot snapshot) {
			this(ResourceKey.create(Registries.RECIPE, snapshot.recipe()),
					snapshot.remaining(), snapshot.progress());
			this.snapshot = snapshot;
		}

		Job(ResourceKey<Recipe<?>> recipe, int remaining, int progress) {
			this.recipe = recipe;
			this.remaining = remaining;
			this.progress = progress;
		}

		public ResourceKey<Recipe<?>> recipe() { return recipe; }
		public int remaining() { return remaining; }
		public int progress() { return progress; }
	}

	/**
	 * QUEUE_FULL means four jobs are already queued, MISSING means the payment could not be
	 * planned, LOCKED means a knowledge gate blocks it, and UNAVAILABLE covers every other
	 * refusal.
	 */
	public enum QueueResult { QUEUED, QUEUE_FULL, MISSING, LOCKED, UNAVAILABLE }
}
