/*
 * Guards swap clicks that move a hotbar or offhand stack into the input slot of a vanilla furnace
 * or smoker, so that a cooking recipe with a knowledge gate is only admitted when the player's
 * knowledge data passes that gate. click wraps the real click operation in a per-thread Frame and
 * records a Snapshot of the player, menu, slot, stacks, block entity, recipe cache and knowledge
 * catalog before running it. initial and beforeDebit only find that frame while the operation is
 * running. initial chooses the recipe once and admits, delegates or refuses; beforeDebit repeats
 * every check just before the single allowed debit. Any mismatch marks the frame invalid, and
 * every later check for that click then fails.
 */
package com.ixnovik.survival.cooking;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.mixin.FoodKnowledgeFurnaceCacheAccessor;
import com.ixnovik.survival.mixin.FoodKnowledgeFurnaceSwapMenuAccessor;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.SpecialBookRecipeAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FoodKnowledgeFurnaceSwapRuntime {
	// Swap click currently being processed on this thread, if any.
	private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

	private FoodKnowledgeFurnaceSwapRuntime() {
	}

	/**
	 * Picks the recipe type from the exact menu class, so subclasses of FurnaceMenu or SmokerMenu
	 * get null and run unguarded. For example, SmokerMenu with slotId 0, SWAP and button 40 is
	 * tracked, while button 9 is passed straight to operation.
	 */
	public static void click(AbstractContainerMenu instance, int slotId, int button, ContainerInput action, Player player, Runnable operation) {
		RecipeType<? extends AbstractCookingRecipe> type = instance.getClass() == FurnaceMenu.class
				? RecipeType.SMELTING
				: instance.getClass() == SmokerMenu.class ? RecipeType.SMOKING : null;
		// Only swaps into the input slot from a hotbar slot (0-8) or the offhand (40) are tracked.
		if (!(player instanceof ServerPlayer serverPlayer)
				|| type == null
				|| action != ContainerInput.SWAP
				|| slotId != 0
				|| button < 0 || button >= 9 && button != 40) {
			operation.run();
			return;
		}
		// Nested tracked clicks on one thread poison both frames: the outer frame is invalidated
		// and the inner one starts invalid, so neither can admit a swap.
		Frame previous = ACTIVE.get();
		if (previous != null) {
			previous.invalid = true;
		}
		Frame frame = new Frame((AbstractFurnaceMenu) instance, serverPlayer, button, type);
		frame.invalid = previous != null;
		ACTIVE.set(frame);
		try {
			// The snapshot is taken inside the try, so ACTIVE is restored even if capturing it
			// throws; until it exists, current() stays false.
			frame.snapshot = new Snapshot(frame);
			operation.run();
		} finally {
			// Invalidating before popping makes a frame captured by a later hook fail after this
			// click returns, and restoring previous keeps an outer frame on top of ACTIVE.
			frame.invalid = true;
			if (previous == null) ACTIVE.remove();
			else ACTIVE.set(previous);
		}
	}

	/**
	 * Returns true to let the swap go on and false to refuse it; with no matching frame or an
	 * empty source it always allows.
	 */
	public static boolean initial(AbstractContainerMenu instance, int slotId, int button, ContainerInput action, Player player, Inventory inventory, ItemStack source, Slot input) {
		Frame frame = matching(instance, slotId, button, action, player);
		if (frame == null) return true;
		if (source.isEmpty()) return true;
		// Containers outside the exact vanilla types are marked delegating, which also makes
		// beforeDebit allow without checks.
		if (frame.snapshot != null && !frame.snapshot.nativeScope) {
			frame.delegating = true;
			return true;
		}
		// Only the first call per frame may select; a second call (admissions 2) or a call made
		// while a query is running invalidates the frame.
		if (++frame.admissions != 1 || frame.selecting
				|| !frame.localsCurrent(inventory, source, input)) {
			frame.invalid = true;
			return false;
		}
		frame.selecting = true;
		try {
			RecipeHolder<? extends AbstractCookingRecipe> selection = frame.query();
			if (!frame.stacksCurrent()) {
				frame.invalid = true;
				return false;
			}
			// Recipes that need a special book are always refused here, whatever the player's
			// knowledge.
			if (selection != null && SpecialBookRecipeAccess.required(selection.id().identifier()) != null) {
				frame.invalid = true;
				return false;
			}
			// No recipe, or one that is not exactly SmeltingRecipe or SmokingRecipe, is left to
			// the rest of the click through delegation.
			if (selection == null || !nativeRecipe(selection, frame.expected)) {
				frame.delegating = true;
				return true;
			}
			frame.holder = selection;
			// The gate object is stored so catalogCurrent can later confirm that the manager still
			// returns the same instance; a null gate means the recipe is ungated.
			frame.gate = KnowledgeRecipeGateManager.gate(selection.id().identifier()).orElse(null);
			if (frame.admitted()) return true;
			frame.invalid = true;
			return false;
		} finally {
			frame.selecting = false;
		}
	}

	/**
	 * Must follow a successful non-delegating initial in the same frame, because it needs
	 * admissions equal to 1 and a set holder. expected must be the very ItemStack recorded as the
	 * input, not just an equal one.
	 */
	public static boolean beforeDebit(AbstractContainerMenu instance, int slotId, int button, ContainerInput action, Player player, Inventory inventory, ItemStack source, Slot input, ItemStack expected, int requested) {
		Frame frame = matching(instance, slotId, button, action, player);
		if (frame == null || frame.delegating) return true;
		if (frame.selecting || frame.rechecking || frame.debits != 0 || frame.admissions != 1
				|| frame.snapshot == null
				|| expected != frame.snapshot.input
				|| !frame.localsCurrent(inventory, source, input)
				|| source.isEmpty()) {
			frame.invalid = true;
			return false;
		}
		frame.rechecking = true;
		try {
			if (!frame.admitted()) {
				frame.invalid = true;
				return false;
			}
			// The recipe is queried again and must be the same holder object, and requested must
			// equal the slot's max stack size for source, so a request of 0 or a partial amount is
			// refused.
			if (frame.query() != frame.holder
					|| requested <= 0 || input.getMaxStackSize(source) != requested
					|| !frame.admitted() || !frame.localsCurrent(inventory, source, input)
					|| expected != frame.snapshot.input) {
				frame.invalid = true;
				return false;
			}
			// Setting debits to 1 makes any second call within this click fail the debits != 0
			// check.
			frame.debits = 1;
			return true;
		} finally {
			frame.rechecking = false;
		}
	}

	/**
	 * Matches only the top frame on this thread, and only for the same menu, player, button and a
	 * SWAP on slot 0.
	 */
	private static Frame matching(AbstractContainerMenu instance, int slotId, int button, ContainerInput action, Player player) {
		Frame frame = ACTIVE.get();
		if (frame != null && frame.menu == instance && frame.player == player
				&& slotId == 0 && button == frame.button && action == ContainerInput.SWAP) return frame;
		return null;
	}

	/**
	 * Compares exact classes, so recipe subclasses count as non-native and are delegated.
	 */
	private static boolean nativeRecipe(RecipeHolder<? extends AbstractCookingRecipe> selection, RecipeType<? extends AbstractCookingRecipe> expected) {
		return expected == RecipeType.SMELTING
				? selection.value().getClass() == SmeltingRecipe.class
				: expected == RecipeType.SMOKING && selection.value().getClass() == SmokingRecipe.class;
	}

	/**
	 * Per-click state: the counters and flags record how far initial and beforeDebit have got, and
	 * invalid is never cleared once set.
	 */
	private static final class Frame {
		/**
		 * Recorded so current() refuses use from any other thread.
		 */
		final Thread thread = Thread.currentThread();
		final AbstractFurnaceMenu menu;
		final ServerPlayer player;
		final int button;
		final RecipeType<? extends AbstractCookingRecipe> expected;
		Snapshot snapshot;
		RecipeHolder<? extends AbstractCookingRecipe> holder;
		KnowledgeRecipeGate gate;
		int admissions;
		int debits;
		boolean invalid;
		boolean selecting;
		boolean rechecking;
		boolean delegating;

		Frame(AbstractFurnaceMenu menu, ServerPlayer player, int button, RecipeType<? extends AbstractCookingRecipe> expected) {
			this.menu = menu;
			this.player = player;
			this.button = button;
			this.expected = expected;
		}

		/**
		 * Base check for every other method: the frame is still valid, on its thread, on top of
		 * ACTIVE and has a snapshot.
		 */
		boolean current() {
			return !this.invalid && Thread.currentThread() == this.thread
					&& ACTIVE.get() == this && this.snapshot != null;
		}

		/**
		 * Confirms that every identity and count recorded in the snapshot still holds, and fails
		 * for non-native scopes or a missing level or connection.
		 */
		boolean identityCurrent() {
			Snapshot snapshot = this.snapshot;
			if (!this.current() || snapshot.level == null || !snapshot.nativeScope
					|| snapshot.connection == null) return false;
			// Also requires the same player tick, so a swap cannot be admitted in a later tick
			// than the one it was snapshotted in.
			if (!snapshot.level.getServer().isSameThread()
					|| this.player.level() != snapshot.level
					|| this.player.connection != snapshot.connection
					|| snapshot.connection.player != this.player
					|| this.player.hasDisconnected()
					|| snapshot.level.getServer().getPlayerList().getPlayer(this.player.getUUID()) != this.player
					|| this.player.containerMenu != this.menu
					|| this.player.tickCount != snapshot.tick
					|| this.player.isRemoved() || !this.player.isAlive() || this.player.isSpectator()
					|| this.player.getAbilities().instabuild != snapshot.creative
					|| this.player.hasInfiniteMaterials() != snapshot.infinite
					|| this.player.getInventory() != snapshot.inventory
					|| snapshot.inventory.player != this.player
					|| snapshot.inventory.getSelectedSlot() != snapshot.selected
					|| this.menu.getSlot(0) != snapshot.inputSlot
					|| snapshot.inputSlot.container != snapshot.furnace
					|| snapshot.inputSlot.getItem() != snapshot.input
					|| snapshot.inventory.getItem(this.button) != snapshot.source
					|| snapshot.source.getCount() != snapshot.sourceCount
					|| snapshot.input.getCount() != snapshot.inputCount
					|| snapshot.furnace.getLevel() != snapshot.level
					|| snapshot.furnace.isRemoved()
					|| snapshot.furnace.getBlockState() != snapshot.state
					|| !snapshot.level.isLoaded(snapshot.furnace.getBlockPos())
					|| snapshot.level.getBlockEntity(snapshot.furnace.getBlockPos()) != snapshot.furnace
					|| snapshot.level.getBlockState(snapshot.furnace.getBlockPos()) != snapshot.state
					|| (this.expected == RecipeType.SMELTING
					? !snapshot.state.is(Blocks.FURNACE)
					: !snapshot.state.is(Blocks.SMOKER))
					|| !(this.menu instanceof FoodKnowledgeFurnaceSwapMenuAccessor menuAccess)
					|| menuAccess.dtcSurvival$swapContainer() != snapshot.container
					|| snapshot.container != snapshot.furnace
					|| menuAccess.dtcSurvival$swapLevel() != snapshot.menuLevel
					|| snapshot.menuLevel != snapshot.level
					|| FurnaceRecipeTypes.fromMenu((AbstractFurnaceMenu) menuAccess) != snapshot.menuType
					|| snapshot.menuType != this.expected
					|| !(snapshot.furnace instanceof FoodKnowledgeFurnaceCacheAccessor cacheAccess)
					|| snapshot.cache == null
					|| cacheAccess.dtcSurvival$knowledgeQuickCheck() != snapshot.cache
					|| cacheAccess.dtcSurvival$knowledgeRecipeType() != snapshot.beType
					|| snapshot.beType != this.expected
					|| snapshot.level.recipeAccess() != snapshot.manager) return false;
			// current() is checked again after the calls above, in case the frame was invalidated
			// while they ran.
			return this.current();
		}

		/**
		 * Ties the hook's own arguments to the snapshot by identity, so a hook cannot pass
		 * look-alike objects.
		 */
		boolean localsCurrent(Inventory inventory, ItemStack source, Slot input) {
			return this.current() && this.snapshot.inventory == inventory
					&& this.snapshot.source == source && this.snapshot.inputSlot == input
					&& this.identityCurrent();
		}

		/**
		 * Compares content against the copies taken at snapshot time, so an edit that keeps stack
		 * identity and count still fails; the identity check runs before and after.
		 */
		boolean stacksCurrent() {
			return this.identityCurrent() && ItemStack.matches(this.snapshot.source, this.snapshot.sourceCopy)
					&& ItemStack.matches(this.snapshot.input, this.snapshot.inputCopy)
					&& this.identityCurrent();
		}

		/**
		 * Returns null whenever the stacks have drifted, which initial treats as delegation and
		 * beforeDebit as a holder mismatch.
		 */
		RecipeHolder<? extends AbstractCookingRecipe> query() {
			if (!this.stacksCurrent()) return null;
			// The recipe lookup gets a copy rather than the live source stack, and stack state is
			// rechecked around the copy.
			ItemStack copy = this.snapshot.source.copy();
			if (!this.stacksCurrent()) return null;
			return this.snapshot.cache.getRecipeFor(new SingleRecipeInput(copy), this.snapshot.level).orElse(null);
		}

		/**
		 * Fails if the catalog was not ready at snapshot time, is not ready now, or has moved to
		 * another generation.
		 */
		boolean catalogCurrent() {
			if (!this.current()) return false;
			if (!this.snapshot.ready || !KnowledgeRecipeGateManager.catalogReady()
					|| KnowledgeRecipeGateManager.generation() != this.snapshot.generation) return false;
			// Before a recipe is chosen, holder is null and only catalog readiness matters.
			return this.holder == null || KnowledgeRecipeGateManager.gate(this.holder.id().identifier()).orElse(null) == this.gate;
		}

		/**
		 * Every identity, catalog, recipe registration and stack check must pass before the gate
		 * is evaluated.
		 */
		boolean admitted() {
			if (!this.identityCurrent() || !this.catalogCurrent() || this.holder == null
					|| !nativeRecipe(this.holder, this.expected)
					|| this.holder.value().getType() != this.expected
					|| this.snapshot.manager.byKey(this.holder.id()).orElse(null) != this.holder
					|| !this.stacksCurrent()) return false;
			if (this.gate != null) {
				// Live knowledge data must be the same object as at snapshot time (null matches
				// null); evaluation uses the empty data when the player has none.
				KnowledgeData live = this.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
				if (!this.gate.recipeId().equals(this.holder.id().identifier()) || live != this.snapshot.data
						|| !KnowledgeCraftingGuard.evaluate(this.snapshot.evaluation, this.gate).allowed()) return false;
			}
			// Everything is confirmed again after stillValid and the gate evaluation, so an
			// admission rests on state checked after those calls.
			if (!this.menu.stillValid(this.player)) return false;
			return this.stacksCurrent() && this.catalogCurrent() && this.identityCurrent()
					&& (this.gate == null || this.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == this.snapshot.data)
					&& this.snapshot.manager.byKey(this.holder.id()).orElse(null) == this.holder
					&& this.catalogCurrent() && this.identityCurrent();
		}
	}

	/**
	 * Values captured once at the start of a tracked click, against which every later check
	 * compares; many fields are null when the menu, slot or block entity is not the expected kind,
	 * and identityCurrent then fails.
	 */
	private static final class Snapshot {
		final Inventory inventory;
		final ServerGamePacketListenerImpl connection;
		final ServerLevel level;
		final Container container;
		final Level menuLevel;
		final RecipeType<? extends AbstractCookingRecipe> menuType;
		final RecipeType<? extends AbstractCookingRecipe> beType;
		final AbstractFurnaceBlockEntity furnace;
		final Slot inputSlot;
		final ItemStack source;
		final ItemStack input;
		final ItemStack sourceCopy;
		final ItemStack inputCopy;
		final int tick;
		final int selected;
		final int sourceCount;
		final int inputCount;
		final boolean creative;
		final boolean infinite;
		final boolean ready;
		final boolean nativeScope;
		final long generation;
		final BlockState state;
		final RecipeManager manager;
		final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> cache;
		final KnowledgeData data;
		final KnowledgeData evaluation;

		Snapshot(Frame frame) {
			this.inventory = frame.player.getInventory();
			this.connection = frame.player.connection;
			this.level = frame.player.level();
			this.tick = frame.player.tickCount;
			this.selected = this.inventory.getSelectedSlot();
			this.creative = frame.player.getAbilities().instabuild;
			this.infinite = frame.player.hasInfiniteMaterials();
			FoodKnowledgeFurnaceSwapMenuAccessor menu = frame.menu instanceof FoodKnowledgeFurnaceSwapMenuAccessor value
					? value
					: null;
			this.container = menu == null ? null : menu.dtcSurvival$swapContainer();
			this.menuLevel = menu == null ? null : menu.dtcSurvival$swapLevel();
			this.menuType = menu == null ? null : FurnaceRecipeTypes.fromMenu((AbstractFurnaceMenu) menu);
			this.inputSlot = frame.menu.getSlot(0);
			this.furnace = this.inputSlot.container instanceof AbstractFurnaceBlockEntity value
					? value : null;
			// Only exact vanilla furnace/smoker block entities are handled here.
			boolean nativeType = frame.expected == RecipeType.SMELTING
					? this.furnace != null && this.furnace.getClass() == FurnaceBlockEntity.class
					: this.furnace != null && this.furnace.getClass() == SmokerBlockEntity.class;
			// Native scope needs the exact Inventory and Slot classes, container slot 0 and the
			// exact vanilla block entity; otherwise initial delegates.
			this.nativeScope = this.inventory.getClass() == Inventory.class
					&& this.inputSlot.getClass() == Slot.class
					&& this.inputSlot.getContainerSlot() == 0
					&& nativeType;
			this.source = this.inventory.getItem(frame.button);
			this.input = this.inputSlot.getItem();
			this.sourceCount = this.source.getCount();
			this.inputCount = this.input.getCount();
			// Copies keep the original contents for stacksCurrent, while source and input keep the
			// live stack identities.
			this.sourceCopy = this.source.copy();
			this.inputCopy = this.input.copy();
			this.state = this.furnace == null ? null : this.furnace.getBlockState();
			FoodKnowledgeFurnaceCacheAccessor cache = this.furnace instanceof FoodKnowledgeFurnaceCacheAccessor value
					? value
					: null;
			this.cache = cache == null ? null : cache.dtcSurvival$knowledgeQuickCheck();
			this.beType = cache == null ? null : cache.dtcSurvival$knowledgeRecipeType();
			this.manager = this.level == null ? null : this.level.recipeAccess();
			this.ready = KnowledgeRecipeGateManager.catalogReady();
			this.generation = KnowledgeRecipeGateManager.generation();
			this.data = frame.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
			// Substitutes empty knowledge so the gate can still be evaluated for a player without
			// knowledge data.
			this.evaluation = this.data == null ? KnowledgeData.empty() : this.data;
		}
	}
}
