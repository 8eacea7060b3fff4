/*
 * Guards shift-clicks from a player's inventory into a vanilla furnace or smoker, so an item only
 * reaches the input slot when the knowledge gate of the recipe it would cook admits the player.
 * quickMove opens a thread-local Frame and records a Snapshot of the player, slots, stacks, block
 * entity and recipe catalog before running the vanilla move. transfer runs from inside that move:
 * it looks up the recipe, checks the gate, and lets the item move. beforeDebit checks again just
 * before the source stack is debited. The order must be quickMove, then one transfer, then at most
 * one beforeDebit, all on the same thread, and any mismatch with the snapshot refuses the move.
 */
package com.ixnovik.survival.cooking;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.mixin.FoodKnowledgeFurnaceCacheAccessor;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.SpecialBookRecipeAccess;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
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

public final class FoodKnowledgeFurnaceShiftRuntime {
    // Shift-click frame currently running on this thread.
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    private FoodKnowledgeFurnaceShiftRuntime() {}

    /**
     * Only menu indices 3 through 38 are guarded, the player inventory block after the furnace's
     * input, fuel and result slots. Every other case returns the untouched delegate result.
     */
    public static ItemStack quickMove(AbstractFurnaceMenu container, Container furnaceContainer,
            Level level, RecipeType<? extends AbstractCookingRecipe> menuType, Player player,
            int index, Supplier<ItemStack> delegate) {
        // Only vanilla furnace and smoker menus backed by their own block entities are guarded.
        RecipeType<? extends AbstractCookingRecipe> expected = container.getClass() == FurnaceMenu.class ? RecipeType.SMELTING
                : container.getClass() == SmokerMenu.class ? RecipeType.SMOKING : null;
        // Exact class comparison, so a FurnaceMenu backed by a SmokerBlockEntity, or by any
        // subclass of FurnaceBlockEntity, gives false and falls through to the delegate.
        boolean matchingContainer = expected == RecipeType.SMELTING
                ? furnaceContainer.getClass() == FurnaceBlockEntity.class
                : expected == RecipeType.SMOKING && furnaceContainer.getClass() == SmokerBlockEntity.class;
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level instanceof ServerLevel serverLevel) || expected == null || !matchingContainer
                || index < 3 || index >= 39) return delegate.get();
        // A nested quickMove on the same thread spoils both frames: the outer one is flagged here
        // and the new one starts invalid, so neither can admit a guarded transfer.
        Frame parent = ACTIVE.get();
        if (parent != null) parent.invalid = true;
        Frame frame = new Frame(container, (AbstractFurnaceBlockEntity)furnaceContainer, serverLevel, menuType,
                expected, serverPlayer, index);
        frame.invalid = parent != null;
        ACTIVE.set(frame);
        try {
            // The snapshot is taken inside the try so the finally still restores ACTIVE if
            // construction throws.
            frame.snapshot = new Snapshot(frame);
            return delegate.get();
        } finally {
            // The frame is flagged invalid on exit, so a reference kept past this call can never
            // pass current() again. The parent is restored still invalid.
            frame.invalid = true;
            if (parent == null) ACTIVE.remove(); else ACTIVE.set(parent);
        }
    }

    /**
     * Called from inside the delegated move. Only the call shaped as values 0 and 1, not reversed,
     * carrying the snapshotted source stack object, is the guarded one.
     */
    public static boolean transfer(AbstractFurnaceMenu container, ItemStack slotItem, int button, int type,
            boolean reversed, BooleanSupplier delegate) {
        Frame frame = ACTIVE.get();
        if (frame == null || frame.menu != container) return delegate.getAsBoolean();
        // Modded slot layouts skip the guard entirely. The delegating flag makes beforeDebit let
        // their debit through.
        if (frame.snapshot != null && !frame.snapshot.nativeSlots) {
            frame.delegating = true;
            return delegate.getAsBoolean();
        }
        // The pre-increment makes a second transfer in the same frame fail, since transfers
        // becomes 2.
        if (button != 0 || type != 1 || reversed
                || ++frame.transfers != 1 || frame.snapshot == null
                || slotItem != frame.snapshot.source || !frame.identityCurrent())
        { frame.invalid = true; return false; }
        frame.selecting = true;
        try {
            RecipeHolder<? extends AbstractCookingRecipe> candidate = frame.query();
            // Identity is checked again after the lookup because query returns null both for no
            // recipe and for stale state. This tells the two apart before a null is treated as "no
            // recipe".
            if (!frame.identityCurrent() || !frame.stacksCurrent()) return false;
            // Recipes tied to a special book are refused here, before any gate is looked up.
            if (candidate != null && SpecialBookRecipeAccess.required(candidate.id().identifier()) != null) {
                frame.invalid = true; return false;
            }
            // No recipe, or a recipe whose class is not exactly the vanilla one, is not gated. The
            // vanilla move runs and its debit is allowed.
            if (candidate == null || !nativeRecipe(candidate, frame.expected)) {
                frame.delegating = true;
                return delegate.getAsBoolean();
            }
            frame.holder = candidate;
            // A null gate means no knowledge requirement, so admitted then checks only identity,
            // catalog, recipe and stacks.
            frame.gate = KnowledgeRecipeGateManager.gate(candidate.id().identifier()).orElse(null);
            if (!frame.admitted()) { frame.invalid = true; return false; }
            // transferring is true only while the delegate runs. The finally clears it, so a debit
            // arriving outside this window invalidates the frame.
            frame.transferring = true;
            return delegate.getAsBoolean();
        } finally { frame.transferring = false; frame.selecting = false; }
    }

    /**
     * Returns true to let the debit proceed. Calls for another menu, another argument shape, or no
     * active frame always pass.
     */
    public static boolean beforeDebit(AbstractContainerMenu menu, ItemStack slotItem,
            int button, int type, boolean reversed) {
        Frame frame = ACTIVE.get();
        if (frame == null || frame.menu != menu || button != 0 || type != 1 || reversed) return true;
        if (frame.delegating) return true;
        // The debit must come while transfer's delegate is running, not re-entered, first in the
        // frame, and for the same source stack object.
        if (!frame.transferring || frame.rechecking || frame.debits != 0 || frame.snapshot == null
                || slotItem != frame.snapshot.source) { frame.invalid = true; return false; }
        frame.rechecking = true;
        try {
            if (!frame.admitted()) { frame.invalid = true; return false; }
            // The lookup must yield the very holder instance chosen in transfer, with admission
            // confirmed both before and after it.
            if (frame.query() != frame.holder || !frame.admitted())
            { frame.invalid = true; return false; }
            // Setting debits to 1 makes any further debit in this frame fail the check above.
            frame.debits = 1;
            return true;
        } finally { frame.rechecking = false; }
    }

    /**
     * Exact class match, so a subclass of SmeltingRecipe or SmokingRecipe counts as non-native and
     * is delegated ungated.
     */
    private static boolean nativeRecipe(RecipeHolder<? extends AbstractCookingRecipe> recipe,
            RecipeType<? extends AbstractCookingRecipe> expected) {
        return expected == RecipeType.SMELTING ? recipe.value().getClass() == SmeltingRecipe.class
                : expected == RecipeType.SMOKING && recipe.value().getClass() == SmokingRecipe.class;
    }

    /**
     * Per-call state of one guarded shift-click: the captured objects, the chosen recipe and gate,
     * counters enforcing one transfer and one debit, and flags marking which phase is running.
     */
    private static final class Frame {
        /**
         * Captured so current() rejects any use from a thread other than the one that opened the
         * frame.
         */
        final Thread thread = Thread.currentThread();
        final AbstractFurnaceMenu menu;
        final AbstractFurnaceBlockEntity furnace;
        final ServerLevel level;
        final RecipeType<? extends AbstractCookingRecipe> menuType, expected;
        final ServerPlayer player;
        final int slotIndex;
        Snapshot snapshot;
        RecipeHolder<? extends AbstractCookingRecipe> holder;
        KnowledgeRecipeGate gate;
        int transfers, debits;
        boolean invalid, selecting, transferring, rechecking, delegating;

        Frame(AbstractFurnaceMenu menu, AbstractFurnaceBlockEntity furnace, ServerLevel level,
                RecipeType<? extends AbstractCookingRecipe> menuType,
                RecipeType<? extends AbstractCookingRecipe> expected, ServerPlayer player, int slotIndex) {
            this.menu = menu; this.furnace = furnace; this.level = level;
            this.menuType = menuType; this.expected = expected;
            this.player = player; this.slotIndex = slotIndex;
        }

        boolean current() { return !invalid && Thread.currentThread() == thread
                && ACTIVE.get() == this && snapshot != null; }

        /**
         * Compares live state to the snapshot by reference. It requires the same connection and
         * registered player, the same open menu and tick, unchanged creative flags and hotbar
         * selection, the same slot and stack objects and counts, and the block entity still loaded
         * at its position with the same state. The recipe cache and manager must also be
         * unchanged.
         */
        boolean identityCurrent() {
            Snapshot s = snapshot;
            if (!current() || !level.getServer().isSameThread() || s.connection == null
                    || player.connection != s.connection || s.connection.player != player
                    || player.hasDisconnected()
                    || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                    || player.level() != level
                    || player.containerMenu != menu || player.tickCount != s.tick
                    || player.isRemoved() || !player.isAlive() || player.isSpectator()
                    || player.getAbilities().instabuild != s.creative
                    || player.hasInfiniteMaterials() != s.infinite
                    || player.getInventory() != s.inventory
                    || s.inventory.player != player
                    || s.inventory.getSelectedSlot() != s.selected
                    || menuType != expected || menu.getSlot(slotIndex) != s.sourceSlot
                    || menu.getSlot(0) != s.inputSlot || s.sourceSlot.getClass() != Slot.class
                    || s.sourceSlot.container != s.inventory || s.sourceIndex < 0
                    || s.sourceIndex >= 36 || s.sourceSlot.getContainerSlot() != s.sourceIndex
                    || s.inputSlot.getClass() != Slot.class || s.inputSlot.container != furnace
                    || s.inputSlot.getContainerSlot() != 0
                    || s.sourceSlot.getItem() != s.source
                    || s.inventory.getItem(s.sourceIndex) != s.source
                    || s.inputSlot.getItem() != s.input
                    || s.source.getCount() != s.sourceCount
                    || s.input.getCount() != s.inputCount || furnace.getLevel() != level
                    || furnace.isRemoved() || furnace.getBlockState() != s.state
                    || !level.isLoaded(furnace.getBlockPos()) || level.getBlockEntity(furnace.getBlockPos()) != furnace
                    || level.getBlockState(furnace.getBlockPos()) != s.state
                    || (expected == RecipeType.SMELTING ? !s.state.is(Blocks.FURNACE) : !s.state.is(Blocks.SMOKER))) return false;
            // A block entity without the cache accessor cannot be checked, so it always fails.
            if (!(furnace instanceof FoodKnowledgeFurnaceCacheAccessor access)) return false;
            if (s.cache == null || access.dtcSurvival$knowledgeQuickCheck() != s.cache
                    || access.dtcSurvival$knowledgeRecipeType() != s.beType
                    || s.beType != expected || level.recipeAccess() != s.manager) return false;
            // current() is asked again last because the checks above call into other objects.
            return current();
        }

        /**
         * Adds content equality against the copies taken at snapshot time. A stack object that
         * keeps its identity and count but has its components changed still fails.
         */
        boolean stacksCurrent() { Snapshot s = snapshot; return identityCurrent()
                && ItemStack.matches(s.source, s.sourceCopy)
                && ItemStack.matches(s.input, s.inputCopy) && identityCurrent(); }

        /**
         * The lookup uses a copy of the source, so the furnace's quick-check cache only ever sees
         * a detached stack. Any staleness before or after yields null.
         */
        RecipeHolder<? extends AbstractCookingRecipe> query() {
            if (!identityCurrent() || !stacksCurrent()) return null;
            ItemStack query = snapshot.source.copy();
            return identityCurrent() && stacksCurrent()
                    ? snapshot.cache.getRecipeFor(new SingleRecipeInput(query), level).orElse(null) : null;
        }

        /**
         * The catalog must have been ready at snapshot time and still be ready at the same
         * generation, and the recipe's gate must still be the same instance.
         */
        boolean catalogCurrent() {
            return current() && snapshot.ready && KnowledgeRecipeGateManager.catalogReady()
                    && KnowledgeRecipeGateManager.generation() == snapshot.generation
                    && (holder == null || KnowledgeRecipeGateManager.gate(holder.id().identifier()).orElse(null) == gate);
        }

        /**
         * The recipe must still be registered under its key in the snapshot's manager as this
         * exact holder, and be of the expected type and vanilla class.
         */
        boolean admitted() {
            if (!identityCurrent() || !catalogCurrent() || holder == null
                    || !nativeRecipe(holder, expected) || holder.value().getType() != expected
                    || snapshot.manager.byKey(holder.id()).orElse(null) != holder
                    || !stacksCurrent()) return false;
            // When the player had no knowledge attachment, the gate is evaluated against
            // KnowledgeData.empty(). The attachment object must still be the one captured.
            if (gate != null && (!gate.recipeId().equals(holder.id().identifier())
                    || player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) != snapshot.data
                    || !KnowledgeCraftingGuard.evaluate(snapshot.evaluation, gate).allowed()))
                return false;
            if (!menu.stillValid(player)) return false;
            // Everything is checked again after stillValid, because that call is the last outside
            // code run before admission.
            return stacksCurrent() && catalogCurrent() && identityCurrent()
                    && (gate == null || player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == snapshot.data)
                    && snapshot.manager.byKey(holder.id()).orElse(null) == holder
                    && catalogCurrent() && identityCurrent();
        }
    }

    /**
     * Captured once, at the start of quickMove. Every later check compares against these fields.
     */
    private static final class Snapshot {
        final Inventory inventory;
        final ServerGamePacketListenerImpl connection;
        final int tick, selected, sourceIndex, sourceCount, inputCount;
        final boolean creative, infinite, ready, nativeSlots;
        final long generation;
        final RecipeManager manager;
        final Slot sourceSlot, inputSlot;
        final ItemStack source, input, sourceCopy, inputCopy;
        final BlockState state;
        final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> cache;
        final RecipeType<? extends AbstractCookingRecipe> beType;
        final KnowledgeData data, evaluation;

        Snapshot(Frame frame) {
            inventory = frame.player.getInventory();
            connection = frame.player.connection;
            tick = frame.player.tickCount;
            selected = inventory.getSelectedSlot();
            creative = frame.player.getAbilities().instabuild;
            infinite = frame.player.hasInfiniteMaterials();
            sourceSlot = frame.menu.getSlot(frame.slotIndex);
            inputSlot = frame.menu.getSlot(0);
            sourceIndex = sourceSlot.getContainerSlot();
            // When false, transfer runs the vanilla move without any gating.
            nativeSlots = sourceSlot.getClass() == Slot.class
                    && sourceSlot.container == inventory
                    && sourceIndex >= 0 && sourceIndex < 36
                    && inputSlot.getClass() == Slot.class
                    && inputSlot.container == frame.furnace
                    && inputSlot.getContainerSlot() == 0;
            source = sourceSlot.getItem();
            input = inputSlot.getItem();
            sourceCount = source.getCount();
            inputCount = input.getCount();
            // Copies kept for content comparison, since source and input are the live stacks.
            sourceCopy = source.copy();
            inputCopy = input.copy();
            state = frame.furnace.getBlockState();
            // With no accessor, cache and beType stay null, so identityCurrent fails and query
            // never runs.
            FoodKnowledgeFurnaceCacheAccessor access =
                    frame.furnace instanceof FoodKnowledgeFurnaceCacheAccessor accessor ? accessor : null;
            cache = access == null ? null : access.dtcSurvival$knowledgeQuickCheck();
            beType = access == null ? null : access.dtcSurvival$knowledgeRecipeType();
            manager = frame.level.recipeAccess();
            ready = KnowledgeRecipeGateManager.catalogReady();
            generation = KnowledgeRecipeGateManager.generation();
            data = frame.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
            evaluation = data == null ? KnowledgeData.empty() : data;
        }
    }
}
