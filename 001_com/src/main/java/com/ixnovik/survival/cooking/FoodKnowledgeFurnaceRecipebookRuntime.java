/*
 * Guards the server-side recipe-book placement for plain furnace and smoker menus, so that a
 * placement runs only while everything it was admitted against stays unchanged. place opens a
 * thread-local Frame and snapshots the player, menu slots, block, recipe catalog, knowledge data
 * and inventory stacks. The nested hooks engine, clear, move and mayDebit then check live state
 * against that snapshot at each stage. The expected order is one engine call, one clear, and then
 * moves, each allowed a single debit check. Any mismatch marks the frame invalid, which turns
 * later steps into no-ops or refusals and the final result into NOTHING.
 */
package com.ixnovik.survival.cooking;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Transaction for the server furnace/smoker recipebook placement path.
 * It seals live menu/context/catalog/generation, captures exact initial contents, and invokes the
 * original placement once.
 */
public final class FoodKnowledgeFurnaceRecipebookRuntime {
	/**
	 * Holds the frame of the placement running on this thread; the hooks read it to tell whether a
	 * call belongs to a guarded placement.
	 */
	private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

	private FoodKnowledgeFurnaceRecipebookRuntime() {}

	public static RecipeBookMenu.PostPlaceAction place(AbstractFurnaceMenu menu, Container container,
			Level level, RecipeType<?> menuType, RecipeHolder<?> holder, ServerLevel server,
			Inventory inventory, Supplier<RecipeBookMenu.PostPlaceAction> original) {
		// Compares exact classes, so subclasses of FurnaceMenu and other AbstractFurnaceMenu types
		// pass straight to the original untouched.
		RecipeType<?> expected = menu.getClass() == FurnaceMenu.class ? RecipeType.SMELTING : menu.getClass() == SmokerMenu.class
				? RecipeType.SMOKING : null;
		if (expected == null) return original.get();
		// A re-entrant place on the same thread poisons both the outer frame and the new one, so
		// neither can finish a placement.
		Frame outer = ACTIVE.get();
		if (outer != null) outer.invalid = true;
		Frame frame = new Frame(menu, container, level, menuType, expected, holder, server, inventory);
		frame.invalid = outer != null;
		ACTIVE.set(frame);
		try {
			if (frame.invalid) return RecipeBookMenu.PostPlaceAction.NOTHING;
			// The snapshot is taken before the checks, so the first checks mainly test admission
			// (gate, knowledge, block binding, stillValid), not changes since capture.
			frame.snapshot = new Snapshot(frame);
			if (!frame.admissionCurrent() || !frame.initialPhysicalCurrent()) {
				frame.invalid = true;
				return RecipeBookMenu.PostPlaceAction.NOTHING;
			}
			return original.get();
		} finally {
			frame.invalid = true;
			if (outer == null) ACTIVE.remove(); else ACTIVE.set(outer);
		}
	}

	public static RecipeBookMenu.PostPlaceAction engine(ServerPlaceRecipe<?> placer, Inventory inventory,
			int width, int height, List<Slot> inputs, List<Slot> slots, RecipeHolder<?> holder,
			Supplier<RecipeBookMenu.PostPlaceAction> original) {
		Frame frame = ACTIVE.get();
		if (frame == null) return original.get();
		// The snapshot is null only for a frame born invalid by nesting; calls on that frame's
		// inventory are refused, and calls on other inventories go to the original.
		if (frame.snapshot == null) {
			frame.invalid = true;
			return inventory == frame.inventory ? RecipeBookMenu.PostPlaceAction.NOTHING : original.get();
		}
		// A call for a different inventory or input layout is not this placement, so it runs
		// normally, but the frame is poisoned because an unexpected engine call happened inside
		// it.
		if (inventory != frame.inventory || inputs.size() != 1 || inputs.getFirst() != frame.snapshot.input) {
			frame.invalid = true;
			return original.get();
		}
		// The counter allows exactly one engine pass: the first call makes it 1 and may proceed,
		// and a second makes it 2 and is refused.
		frame.engineCalls++;
		if (frame.engineCalls != 1 || width != 1 || height != 1 || holder != frame.holder
				|| slots.size() != 2 || slots.get(0) != frame.snapshot.input || slots.get(1) != frame.snapshot.result
				|| !frame.admissionCurrent() || !frame.initialPhysicalCurrent()) {
			frame.invalid = true;
			return RecipeBookMenu.PostPlaceAction.NOTHING;
		}
		// Recording the placer is what lets clear, move and mayDebit tell their own calls apart
		// from unrelated placers.
		frame.placer = placer;
		RecipeBookMenu.PostPlaceAction action = original.get();
		// If a nested hook invalidated the frame while the original ran, its result is replaced by
		// NOTHING.
		return frame.invalid ? RecipeBookMenu.PostPlaceAction.NOTHING : action;
	}

	public static void clear(ServerPlaceRecipe<?> placer, Runnable original) {
		Frame frame = ACTIVE.get();
		if (frame == null || frame.placer != placer) {
			original.run();
			return;
		}
		// Only the first clear for this placer runs; a second one, or a stale frame, is skipped
		// entirely and poisons the frame.
		frame.clearCalls++;
		if (frame.clearCalls != 1 || !frame.admissionCurrent() || !frame.initialPhysicalCurrent()) {
			frame.invalid = true;
			return;
		}
		// While clearing is true, Move.current fails, so no ingredient move can be accepted from
		// inside the clear.
		frame.clearing = true;
		try {
			original.run();
		} finally {
			frame.clearing = false;
		}
		// Moves require cleared, so ingredients are accepted only after one clear that left the
		// frame valid.
		frame.cleared = !frame.invalid;
	}

	public static int move(ServerPlaceRecipe<?> placer, Inventory inventory, Slot slot, Holder<Item> item,
			int count, IntSupplier original) {
		Frame frame = ACTIVE.get();
		if (frame == null || frame.placer != placer) return original.getAsInt();
		// Moves must not nest; an inner move poisons the outer move and the whole frame.
		Move outerMove = frame.move;
		if (outerMove != null) {
			outerMove.invalid = true;
			frame.invalid = true;
		}
		Move move = new Move(frame, placer, inventory, slot, item, count);
		frame.move = move;
		try {
			move.capture();
			if (!move.current() || !frame.admissionCurrent() || !move.physicalCurrent()) {
				frame.invalid = true;
				// -1 is returned in place of the original's result when the move is rejected.
				return -1;
			}
			return original.getAsInt();
		} finally {
			// In every outcome the move is retired and the outer one restored, so a mayDebit
			// arriving after this move has ended cannot match it.
			move.invalid = true;
			frame.move = outerMove;
		}
	}

	public static boolean mayDebit(ServerPlaceRecipe<?> placer, Inventory inventory, Slot slot,
			Holder<Item> item, int count, ItemStack beforeInput, int ingredientIndex, ItemStack beginning) {
		Frame frame = ACTIVE.get();
		if (frame == null || frame.placer != placer) return true;
		Move move = frame.move;
		// The debit must echo the move exactly: the same placer, inventory, target slot,
		// ingredient and count, the same target stack object, and a stack at ingredientIndex that
		// is the very object captured at move start. For example, with 36 captured references, the
		// index must be 0 to 35. The pre-increment allows one debit per move.
		if (move == null || ++move.debitChecks != 1 || move.placer != placer || move.inventory != inventory
				|| move.target != slot || move.ingredient != item || move.count != count
				|| move.targetBefore != beforeInput || ingredientIndex < 0
				|| ingredientIndex >= move.references.length || move.references[ingredientIndex] != beginning
				|| beginning.isEmpty() || !beginning.is(item) || !move.current()
				|| !frame.admissionCurrent() || !move.physicalCurrent()) {
			frame.invalid = true;
			return false;
		}
		// Identity is checked again just before the debit is allowed, because the checks above
		// call out to other code.
		if (!frame.commitIdentityCurrent() || !move.current()) {
			frame.invalid = true;
			return false;
		}
		return true;
	}

	private static final class Frame {
		final AbstractFurnaceMenu menu;
		final Container container;
		final Level menuLevel;
		final RecipeType<?> menuType;
		final RecipeType<?> expected;
		final RecipeHolder<?> holder;
		final ServerLevel level;
		final Inventory inventory;
		Snapshot snapshot;
		ServerPlaceRecipe<?> placer;
		Move move;
		int engineCalls;
		int clearCalls;
		boolean invalid;
		boolean clearing;
		boolean cleared;

		Frame(AbstractFurnaceMenu menu, Container container, Level menuLevel, RecipeType<?> menuType,
				RecipeType<?> expected, RecipeHolder<?> holder, ServerLevel level, Inventory inventory) {
			this.menu = menu; this.container = container; this.menuLevel = menuLevel; this.menuType = menuType;
			this.expected = expected; this.holder = holder; this.level = level; this.inventory = inventory;
		}

		/**
		 * ACTIVE.get() == this ties validity to being the frame of the current thread's active
		 * placement.
		 */
		boolean current() { return !invalid && snapshot != null && ACTIVE.get() == this; }

		/**
		 * Compares the live player, connection, menu, slots and block with the snapshot. Tick
		 * count, selected hotbar slot and creative flags must all be unchanged, so the placement
		 * has to finish within the same tick and context.
		 */
		boolean actorCurrent() {
			Snapshot s = snapshot;
			if (!current() || !level.getServer().isSameThread() || inventory.player != s.actor
					|| s.actor.getInventory() != inventory || s.actor.level() != level || menuLevel != level
					|| s.actor.containerMenu != menu
					|| s.actor.tickCount != s.tick || inventory.getSelectedSlot() != s.selected
					|| s.actor.isRemoved() || !s.actor.isAlive() || s.actor.isSpectator()
					|| s.actor.getAbilities().instabuild != s.creative || s.actor.hasInfiniteMaterials() != s.infinite
					|| menu.getSlot(0) != s.input || menu.getSlot(2) != s.result
					|| s.input.getClass() != Slot.class || s.input.container != container
					|| s.result.container != container || s.input.getContainerSlot() != 0 || s.result.getContainerSlot() != 2) return false;
			// These connection checks apply only when the actor was a ServerPlayer with a
			// connection at snapshot time.
			if (s.player != null && s.connection != null && (s.player.connection != s.connection
					|| s.connection.player != s.player || s.player.hasDisconnected()
					|| level.getServer().getPlayerList().getPlayer(s.player.getUUID()) != s.player)) return false;
			// The block entity must still be loaded at its position with the same state object;
			// current() is re-read last because the calls before it may run other code.
			return (s.blockEntity == null || (s.blockEntity.getLevel() == level && !s.blockEntity.isRemoved()
					&& level.isLoaded(s.blockEntity.getBlockPos()) && level.getBlockEntity(s.blockEntity.getBlockPos()) == s.blockEntity
					&& s.blockEntity.getBlockState() == s.state && level.getBlockState(s.blockEntity.getBlockPos()) == s.state))
					&& current();
		}

		boolean catalogCurrent() {
			Snapshot s = snapshot;
			// The gate catalog must be ready at both times, at the same generation, and must
			// return the same gate object for this recipe id.
			return current() && s.ready && KnowledgeRecipeGateManager.catalogReady()
					&& KnowledgeRecipeGateManager.generation() == s.generation
					&& KnowledgeRecipeGateManager.gate(holder.id().identifier()).orElse(null) == s.gate;
		}

		boolean recipeCurrent() {
			// Also requires that the server's recipe manager is the snapshot one and still maps
			// the id to this exact holder.
			return holder.value() instanceof AbstractCookingRecipe recipe && menuType == expected && recipe.getType() == expected
					&& level.getServer().getRecipeManager() == snapshot.manager
					&& snapshot.manager.byKey(holder.id()).orElse(null) == holder;
		}

		boolean configuredCurrent() {
			Snapshot s = snapshot;
			// Recipes without a gate skip the knowledge requirements entirely.
			if (s.gate == null) return true;
			// A gated recipe must sit in an exact FurnaceBlockEntity on a furnace block, or an
			// exact SmokerBlockEntity on a smoker block, for the expected type.
			boolean bound = expected == RecipeType.SMELTING
					? s.blockEntity != null && s.blockEntity.getClass() == FurnaceBlockEntity.class && s.state.is(Blocks.FURNACE)
					: s.blockEntity != null && s.blockEntity.getClass() == SmokerBlockEntity.class && s.state.is(Blocks.SMOKER);
			// A gated recipe also needs a live, connected ServerPlayer whose knowledge attachment
			// is still the captured object, and KnowledgeCraftingGuard must allow the gate for
			// that data.
			return bound && s.player != null && s.connection != null && s.player.connection == s.connection
					&& s.connection.player == s.player
					&& level.getServer().getPlayerList().getPlayer(s.player.getUUID()) == s.player
					&& !s.player.hasDisconnected() && s.gate.recipeId().equals(holder.id().identifier())
					&& s.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == s.data
					&& KnowledgeCraftingGuard.evaluate(s.evaluation, s.gate).allowed();
		}

		boolean admissionCurrent() {
			return actorCurrent() && catalogCurrent() && recipeCurrent() && configuredCurrent()
					&& menu.stillValid(snapshot.actor) && commitIdentityCurrent();
		}

		boolean commitIdentityCurrent() {
			Snapshot s = snapshot;
			// Actor and catalog checks run again after the knowledge lookup so that no change made
			// during it goes unnoticed.
			return actorCurrent() && catalogCurrent() && recipeCurrent()
					&& (s.gate == null || s.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == s.data)
					&& actorCurrent() && catalogCurrent();
		}

		boolean initialPhysicalCurrent() {
			Snapshot s = snapshot;
			// Checks that the inventory list, the slot stacks and each inventory entry are both
			// the same objects and equal in content to their copies, which catches both
			// replacement and in-place mutation.
			if (!current() || inventory.getNonEquipmentItems() != s.items || s.items.size() != s.originalItems.length
					|| s.input.getItem() != s.originalSlots[0] || s.result.getItem() != s.originalSlots[1]
					|| !ItemStack.matches(s.originalSlots[0], s.slotCopies[0])
					|| !ItemStack.matches(s.originalSlots[1], s.slotCopies[1])) return false;
			for (int i = 0; i < s.originalItems.length; i++) {
				if (s.items.get(i) != s.originalItems[i] || !ItemStack.matches(s.originalItems[i], s.itemCopies[i])) return false;
			}
			return commitIdentityCurrent();
		}
	}

	private static final class Move {
		final Frame frame; final ServerPlaceRecipe<?> placer; final Inventory inventory; final Slot target;
		/**
		 * items, references and copies are set only by capture, which must run before current or
		 * physicalCurrent.
		 */
		final Holder<Item> ingredient; final int count; NonNullList<ItemStack> items; ItemStack targetBefore; ItemStack targetCopy;
		ItemStack[] references; ItemStack[] copies; int debitChecks; boolean invalid;
		Move(Frame frame, ServerPlaceRecipe<?> placer, Inventory inventory, Slot target, Holder<Item> ingredient, int count) {
			this.frame = frame; this.placer = placer; this.inventory = inventory; this.target = target;
			this.ingredient = ingredient; this.count = count;
		}
		void capture() {
			targetBefore = target.getItem(); targetCopy = targetBefore.copy(); items = inventory.getNonEquipmentItems();
			references = items.toArray(ItemStack[]::new); copies = new ItemStack[references.length];
			for (int i = 0; i < references.length; i++) copies[i] = references[i].copy();
		}
		boolean current() {
			// A move is current only after a finished clear and outside clearing, for the guarded
			// input slot, with a positive count and at most one debit check.
			return !invalid && frame.current() && frame.move == this && frame.placer == placer && frame.cleared
					&& !frame.clearing && frame.inventory == inventory && frame.snapshot.input == target && count > 0
					&& debitChecks <= 1;
		}
		boolean physicalCurrent() {
			// Unlike the frame's initial check, this compares against the state at move start, so
			// earlier moves in the same placement may have changed the inventory.
			if (!current() || target.getItem() != targetBefore || !ItemStack.matches(targetBefore, targetCopy)
					|| inventory.getNonEquipmentItems() != items || items.size() != references.length) return false;
			for (int i = 0; i < references.length; i++) {
				if (items.get(i) != references[i] || !ItemStack.matches(references[i], copies[i])) return false;
			}
			return frame.commitIdentityCurrent() && current();
		}
	}

	private static final class Snapshot {
		final Player actor; final ServerPlayer player; final ServerGamePacketListenerImpl connection; final int tick;
		final int selected; final boolean creative; final boolean infinite; final boolean ready; final long generation;
		final RecipeManager manager; final KnowledgeRecipeGate gate; final KnowledgeData data; final KnowledgeData evaluation;
		final Slot input; final Slot result; final AbstractFurnaceBlockEntity blockEntity; final BlockState state;
		final ItemStack[] originalSlots; final ItemStack[] slotCopies; final ItemStack[] originalItems;
		final ItemStack[] itemCopies; final NonNullList<ItemStack> items;
		Snapshot(Frame frame) {
			// Non-server players give null player and connection, so the server-only checks later
			// skip.
			actor = frame.inventory.player; player = actor instanceof ServerPlayer p ? p : null;
			connection = player == null ? null : player.connection; tick = actor.tickCount;
			selected = frame.inventory.getSelectedSlot(); creative = actor.getAbilities().instabuild;
			infinite = actor.hasInfiniteMaterials(); ready = KnowledgeRecipeGateManager.catalogReady();
			generation = KnowledgeRecipeGateManager.generation(); manager = frame.level.getServer().getRecipeManager();
			gate = KnowledgeRecipeGateManager.gate(frame.holder.id().identifier()).orElse(null);
			// Knowledge data is read only for gated recipes with a server player; otherwise
			// evaluation falls back to KnowledgeData.empty().
			data = gate == null || player == null ? null : player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
			evaluation = data == null ? KnowledgeData.empty() : data; input = frame.menu.getSlot(0); result = frame.menu.getSlot(2);
			// A container that is not a furnace block entity leaves blockEntity and state null,
			// which fails configuredCurrent only when a gate exists.
			blockEntity = frame.container instanceof AbstractFurnaceBlockEntity b ? b : null;
			state = blockEntity == null ? null : blockEntity.getBlockState();
			originalSlots = new ItemStack[] {input.getItem(), result.getItem()};
			slotCopies = new ItemStack[] {originalSlots[0].copy(), originalSlots[1].copy()};
			// Both the stack references and deep copies are kept, so that identity and contents
			// can be checked separately.
			items = frame.inventory.getNonEquipmentItems(); originalItems = items.toArray(ItemStack[]::new);
			itemCopies = new ItemStack[originalItems.length];
			for (int i = 0; i < originalItems.length; i++) itemCopies[i] = originalItems[i].copy();
		}
	}
}
