/*
 * Intercepts the server-side end of a multi-slot drag (quickcraft) in a plain furnace or smoker
 * menu, and decides whether the share dragged into the input slot may be written. The decision
 * rests on the cooking recipe that stack would match and on the player's knowledge gate for it.
 * click opens a thread-local Frame and snapshots player, menu, furnace and recipe state.
 * setFromDrag then opens an Editor for the input-slot write, and the wrapped setters must run in
 * the fixed order ONE, PAIR, SET, BE_TWO, BE_THREE, each authorised by a single-use Permit and
 * tracked as a Call. beforeWrite commits or blocks the final write. Any nesting, out-of-order step
 * or changed state rejects the editor, and a refused write returns its items to the drag
 * remainder.
 */
package com.ixnovik.survival.cooking;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.mixin.FoodKnowledgeFurnaceCacheAccessor;
import com.ixnovik.survival.mixin.FoodKnowledgeFurnaceMultiDragAccess;
import com.ixnovik.survival.mixin.FoodKnowledgeFurnaceSwapMenuAccessor;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.SpecialBookRecipeAccess;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import java.util.HashSet;
import java.util.Set;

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

/**
 * Holds only static entry points. All per-click state lives in the four thread-locals below, so
 * clicks running on different threads never see each other's frames, editors, permits or calls.
 */
public final class FoodKnowledgeFurnaceMultiDragRuntime {
    /**
     * Innermost drag frame on this thread. A nested click invalidates the outer frame and restores
     * it when it finishes.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Editor for the input-slot write in progress. A nested editor rejects both itself and the
     * outer one.
     */
    private static final ThreadLocal<Editor> EDITOR = new ThreadLocal<>();
    /**
     * The one outstanding authorisation for the next expected wrapped step. It is set by delegate
     * and consumed by enter.
     */
    private static final ThreadLocal<Permit> PERMIT = new ThreadLocal<>();
    /**
     * The wrapped step now running. It is saved and restored around each step so a nested call
     * puts its outer call back.
     */
    private static final ThreadLocal<Call> CALL = new ThreadLocal<>();

    private FoodKnowledgeFurnaceMultiDragRuntime() {
    }

    /**
     * Wraps a container click. Only a narrow case gets a Frame: a server player, an exact
     * FurnaceMenu or SmokerMenu class, a QUICK_CRAFT input with header 2, quickcraft status 1, and
     * more than one dragged slot. Everything else, including menu subclasses (expected is then
     * null), runs the original unchanged.
     */
    public static void click(
            AbstractContainerMenu menu,
            int slotNum,
            ContainerInput input,
            Player player,
            Runnable original
    ) {
        // A click arriving while another frame is active is reentrant, so the outer frame is
        // poisoned and its pending write can no longer commit.
        Frame previous = ACTIVE.get();
        if (previous != null) {
            previous.invalid = true;
        }
        RecipeType<? extends AbstractCookingRecipe> expected = menu.getClass() == FurnaceMenu.class
                ? RecipeType.SMELTING
                : menu.getClass() == SmokerMenu.class ? RecipeType.SMOKING : null;
        if (!(player instanceof ServerPlayer serverPlayer) || expected == null
                || input != ContainerInput.QUICK_CRAFT
                || AbstractContainerMenu.getQuickcraftHeader(slotNum) != 2
                || !(menu instanceof FoodKnowledgeFurnaceMultiDragAccess access)
                || access.dtcSurvival$quickcraftStatus() != 1
                || access.dtcSurvival$quickcraftSlots().size() <= 1) {
            original.run();
            return;
        }
        Frame frame = new Frame((AbstractFurnaceMenu) menu, serverPlayer, expected, access);
        // A nested frame starts invalid, so nothing inside a reentrant click is ever admitted.
        frame.invalid = previous != null;
        ACTIVE.set(frame);
        try {
            // The snapshot is taken before the original runs, so every later check compares
            // against the pre-drag state. identityCurrent later requires quickcraft status 2,
            // which the original click is expected to reach.
            frame.snapshot = new Snapshot(frame);
            original.run();
        } finally {
            // Invalidating in finally means any editor or call that outlives this click, even
            // after an exception, can never pass current().
            frame.invalid = true;
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /**
     * Wraps one per-slot write of the drag distribution. Only the write to the snapshot's own
     * input slot, in native scope, is intercepted. originalCount is the input's count before the
     * drag, evaluatedCount its count after it, and maximum the slot's limit.
     */
    public static void setFromDrag(
            AbstractContainerMenu menu,
            Slot slot,
            ItemStack snapshot,
            ItemStack source,
            int originalCount,
            int maximum,
            int evaluatedCount,
            LocalIntRef remainder,
            Runnable original
    ) {
        Frame frame = ACTIVE.get();
        if (frame == null
                || frame.menu != menu
                || frame.snapshot == null
                || !frame.snapshot.nativeScope
                || slot != frame.snapshot.inputSlot) {
            original.run();
            return;
        }
        Editor outer = EDITOR.get();
        // An editor that is already open means this write is nested inside another one, so the
        // outer editor and the frame are both poisoned.
        if (outer != null) {
            outer.reject();
            frame.invalid = true;
        }
        Editor inner = new Editor(frame, slot, snapshot, source, originalCount, maximum, evaluatedCount, remainder);
        EDITOR.set(inner);
        boolean uninterrupted = false;
        try {
            inner.stackCopy = snapshot.copy();
            // The input may be written at most once per frame. A second write (inputWrites
            // reaching 2), nesting, or a failed initial admission rejects without running the
            // original, so the slot keeps its old stack.
            if (outer != null || ++frame.inputWrites != 1 || !inner.initial()) {
                inner.reject();
                uninterrupted = true;
                return;
            }
            // Starts the chain. The original runs under a permit for Step.ONE, which slotOne must
            // consume for the write to go ahead.
            delegate(inner, Step.ONE, slot, snapshot, null, 0, false, original);
            uninterrupted = true;
        } finally {
            // When the write was refused before beforeWrite let anything through, the items meant
            // for the input go back to the remainder. For example, originalCount 3 and
            // evaluatedCount 7 add 4. neutralized prevents adding twice, and nothing is added if
            // the original threw.
            if (uninterrupted && inner.rejected && !inner.writeAttempted && !inner.neutralized) {
                inner.neutralized = true;
                remainder.set(remainder.get() + evaluatedCount - originalCount);
            }
            // Closing the editor makes its current() false, so any late step that still refers to
            // it is rejected.
            inner.closed = true;
            if (outer == null) {
                EDITOR.remove();
            } else {
                EDITOR.set(outer);
            }
        }
    }

    /**
     * Entry points for the wrapped setters. Each one proceeds only when delegate left a permit for
     * exactly its step, receiver, stack object and index.
     */
    public static void slotOne(Slot target, ItemStack requested, Runnable original) {
        enter(Step.ONE, target, requested, null, 0, false, original);
    }

    public static void slotPair(Slot target, ItemStack requested, ItemStack inserted, Runnable original) {
        enter(Step.PAIR, target, requested, inserted, 0, false, original);
    }

    public static void slotSet(Slot target, ItemStack requested, Runnable original) {
        enter(Step.SET, target, requested, null, 0, false, original);
    }

    public static void beTwo(AbstractFurnaceBlockEntity furnace, int index, ItemStack requested, Runnable original) {
        enter(Step.BE_TWO, furnace, requested, null, index, false, original);
    }

    public static void beThree(
            AbstractFurnaceBlockEntity furnace,
            int index,
            ItemStack requested,
            boolean preserveRequested,
            Runnable original
    ) {
        enter(Step.BE_THREE, furnace, requested, null, index, preserveRequested, original);
    }

    /**
     * Hand-off points, called from inside a running step. Each requires the named current step and
     * issues a permit for the following one.
     */
    public static void pairFromOne(Slot target, ItemStack requested, ItemStack inserted, Runnable original) {
        next(Step.ONE, Step.PAIR, target, requested, inserted, 0, false, original);
    }

    public static void setFromPair(Slot target, ItemStack requested, Runnable original) {
        next(Step.PAIR, Step.SET, target, requested, null, 0, false, original);
    }

    public static void containerFromSet(Container container, int index, ItemStack requested, Runnable original) {
        next(Step.SET, Step.BE_TWO, container, requested, null, index, false, original);
    }

    public static void threeFromTwo(
            AbstractFurnaceBlockEntity furnace,
            int index,
            ItemStack requested,
            boolean preserveRequested,
            Runnable original
    ) {
        next(Step.BE_TWO, Step.BE_THREE, furnace, requested, null, index, preserveRequested, original);
    }

    // Decides whether the furnace may write its input slot; false blocks the write.
    public static boolean beforeWrite(
            AbstractFurnaceBlockEntity furnace,
            int index,
            ItemStack requested,
            boolean preserveRequested
    ) {
        // With no editor there is no intercepted write, so the furnace writes normally.
        Editor editor = EDITOR.get();
        if (editor == null) {
            return true;
        }
        // A write to some other index or container still goes ahead, but the editor is rejected
        // because the chain left its expected path.
        if (!editor.owns(furnace, index)) {
            editor.reject();
            return true;
        }
        Call call = CALL.get();
        // The write is accepted only from inside the open BE_THREE call on this furnace at slot 0,
        // with the same stack object and preserveRequested false. It is accepted once per call and
        // once per editor.
        if (!editor.current()
                || call == null
                || call.editor != editor
                || call.step != Step.BE_THREE
                || call.closed
                || call.receiver != furnace
                || call.stack != requested
                || call.slot != 0
                || call.inside != preserveRequested
                || preserveRequested
                || call.terminal
                || editor.writeAttempted) {
            editor.reject();
            return false;
        }
        // terminal is set before commit runs, so a failed commit cannot be retried from the same
        // call.
        call.terminal = true;
        if (!editor.commit()) {
            editor.reject();
            return false;
        }
        // writeAttempted stops setFromDrag's finally from adding the items back, since the input
        // now holds them.
        editor.writeAttempted = true;
        return true;
    }

    /**
     * Runs one wrapped step. With no editor, a write to the frame's input slot or furnace changed
     * the input outside the controlled path; the frame is poisoned but the write runs. With an
     * editor, writes to receivers it does not own run but reject it. A write to an owned receiver
     * runs only if it matches the outstanding permit exactly, and otherwise it is dropped.
     */
    private static void enter(
            Step step,
            Object receiver,
            ItemStack requested,
            ItemStack requestedOther,
            int index,
            boolean preserveRequested,
            Runnable original
    ) {
        Editor editor = EDITOR.get();
        if (editor == null) {
            Frame frame = ACTIVE.get();
            if (frame != null && (receiver == frame.inputCandidate || receiver == frame.furnaceCandidate)) {
                frame.invalid = true;
            }
            original.run();
            return;
        }
        if (!editor.owns(receiver, index)) {
            editor.reject();
            original.run();
            return;
        }
        Permit permit = PERMIT.get();
        if (!editor.current()
                || permit == null
                || permit.editor != editor
                || permit.used
                || permit.step != step
                || permit.receiver != receiver
                || permit.stack != requested
                || permit.before != requestedOther
                || permit.slot != index
                || permit.inside != preserveRequested) {
            editor.reject();
            return;
        }
        // The permit is single-use, and it is cleared before the original runs so the next step's
        // delegate finds no permit pending.
        permit.used = true;
        PERMIT.remove();
        Call previous = CALL.get();
        // The Call records this step for the following next() or beforeWrite. Closing it in
        // finally stops anything after the step from acting on it.
        Call call = new Call(editor, step, receiver, requested, requestedOther, index, preserveRequested);
        CALL.set(call);
        try {
            original.run();
        } finally {
            call.closed = true;
            if (previous == null) {
                CALL.remove();
            } else {
                CALL.set(previous);
            }
        }
    }

    /**
     * Hands from one step to the next. The current Call must be this editor's still-open expected
     * step, carry the same stack object, and not have delegated yet. PAIR also needs the paired
     * stack to be the snapshot's original input, and BE_THREE needs preserveRequested false. Any
     * mismatch rejects and skips the original.
     */
    private static void next(
            Step expectedCurrent,
            Step next,
            Object receiver,
            ItemStack requested,
            ItemStack requestedOther,
            int index,
            boolean preserveRequested,
            Runnable original
    ) {
        Editor editor = EDITOR.get();
        if (editor == null) {
            original.run();
            return;
        }
        Call current = CALL.get();
        if (!editor.current()
                || current == null
                || current.editor != editor
                || current.step != expectedCurrent
                || current.closed
                || current.delegated
                || current.stack != requested
                || !editor.owns(receiver, index)
                || next == Step.PAIR && requestedOther != editor.frame.snapshot.input
                || next == Step.BE_THREE && preserveRequested) {
            editor.reject();
            return;
        }
        current.delegated = true;
        delegate(editor, next, receiver, requested, requestedOther, index, preserveRequested, original);
    }

    /**
     * Runs the original under a fresh permit for the given step. A permit that is already pending
     * means steps are interleaving, so the editor is rejected. If the original returns without the
     * matching enter having used the permit, the expected step never happened and the editor is
     * rejected too.
     */
    private static void delegate(
            Editor editor,
            Step step,
            Object receiver,
            ItemStack requested,
            ItemStack requestedOther,
            int index,
            boolean preserveRequested,
            Runnable original
    ) {
        if (PERMIT.get() != null) {
            editor.reject();
            return;
        }
        Permit permit = new Permit(editor, step, receiver, requested, requestedOther, index, preserveRequested);
        PERMIT.set(permit);
        try {
            original.run();
            if (!permit.used) {
                editor.reject();
            }
        } finally {
            // Removes the permit only if it is still this one; enter has already removed it on
            // use.
            if (PERMIT.get() == permit) {
                PERMIT.remove();
            }
        }
    }

    /**
     * Required order of the wrapped steps, from the slot setters down to the block entity's own
     * setters.
     */
    private enum Step {
        ONE, PAIR, SET, BE_TWO, BE_THREE
    }

    /**
     * State of one intercepted drag click on one thread. invalid only ever goes from false to
     * true, and once set it fails every current() check.
     */
    private static final class Frame {
        final Thread thread = Thread.currentThread();
        final AbstractFurnaceMenu menu;
        final ServerPlayer player;
        final RecipeType<? extends AbstractCookingRecipe> expected;
        final FoodKnowledgeFurnaceMultiDragAccess access;
        Snapshot snapshot;
        /**
         * Filled in by Snapshot so that enter can spot writes to the input slot or furnace made
         * while no editor is open.
         */
        Slot inputCandidate;
        AbstractFurnaceBlockEntity furnaceCandidate;
        boolean invalid;
        /**
         * Counts the intercepted input-slot writes; only the first can proceed.
         */
        int inputWrites;

        Frame(AbstractFurnaceMenu menu, ServerPlayer player, RecipeType<? extends AbstractCookingRecipe> expected, FoodKnowledgeFurnaceMultiDragAccess access) {
            this.menu = menu;
            this.player = player;
            this.expected = expected;
            this.access = access;
        }

        boolean current() {
            return !invalid && ACTIVE.get() == this && thread == Thread.currentThread() && snapshot != null;
        }

        /**
         * Re-verifies, mostly by reference, that nothing captured in the snapshot was replaced or
         * changed: player and connection, level, the open menu, tick, game-mode flags, inventory
         * and selected slot, carried and input stacks with their counts, quickcraft state, and the
         * furnace entity and block state. Quickcraft type must be 0 to 2, with 2 only under
         * infinite materials. The live slot set must be the same object with the same members,
         * including the input slot.
         */
        boolean identityCurrent() {
            Snapshot value = snapshot;
            if (!current() || !value.nativeScope || value.level == null || value.connection == null || value.cache == null
                    || !value.level.getServer().isSameThread()
                    || player.level() != value.level || player.connection != value.connection
                    || value.connection.player != player || player.hasDisconnected()
                    || value.level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                    || player.containerMenu != menu
                    || player.tickCount != value.tick || player.isRemoved() || !player.isAlive() || player.isSpectator()
                    || player.getAbilities().instabuild != value.creative
                    || player.hasInfiniteMaterials() != value.infinite
                    || player.getInventory() != value.inventory
                    || value.inventory.player != player
                    || value.inventory.getSelectedSlot() != value.selected
                    || menu.getCarried() != value.carried
                    || value.carried.getCount() != value.carriedCount
                    || menu.getSlot(0) != value.inputSlot
                    || value.inputSlot.container != value.furnace
                    || value.inputSlot.getItem() != value.input
                    || value.input.getCount() != value.inputCount
                    || access.dtcSurvival$quickcraftStatus() != 2
                    || access.dtcSurvival$quickcraftType() != value.type
                    || value.type < 0 || value.type > 2
                    || value.type == 2 && !value.infinite
                    || access.dtcSurvival$quickcraftSlots() != value.nativeSlots
                    || value.nativeSlots.size() != value.selectedSlots.size()
                    || !value.nativeSlots.containsAll(value.selectedSlots)
                    || !value.selectedSlots.contains(value.inputSlot)
                    || value.furnace.getLevel() != value.level || value.furnace.isRemoved()
                    || value.furnace.getBlockState() != value.state
                    || !value.level.isLoaded(value.furnace.getBlockPos())
                    || value.level.getBlockEntity(value.furnace.getBlockPos()) != value.furnace
                    || value.level.getBlockState(value.furnace.getBlockPos()) != value.state
                    || (expected == RecipeType.SMELTING ? !value.state.is(Blocks.FURNACE) : !value.state.is(Blocks.SMOKER))) {
                return false;
            }
            // Both accessors must be present and agree with the snapshot and expected type: the
            // menu's container, level and recipe type, and the furnace's cached check, recipe type
            // and recipe manager. A menu or furnace lacking either accessor fails.
            return !(menu instanceof FoodKnowledgeFurnaceSwapMenuAccessor swap)
                    || swap.dtcSurvival$swapContainer() != value.container
                    || value.container != value.furnace
                    || swap.dtcSurvival$swapLevel() != value.menuLevel
                    || value.menuLevel != value.level
                    || FurnaceRecipeTypes.fromMenu((AbstractFurnaceMenu) swap) != value.menuType
                    || value.menuType != expected
                    ? false
                    : !(value.furnace instanceof FoodKnowledgeFurnaceCacheAccessor be)
                    || be.dtcSurvival$knowledgeQuickCheck() != value.cache
                    || be.dtcSurvival$knowledgeRecipeType() != value.beType
                    || value.beType != expected
                    || value.level.recipeAccess() != value.manager
                    ? false
                    : current();
        }
    }

    /**
     * Pre-click capture that later checks compare against. Fields whose accessor or furnace is
     * absent stay null, and identityCurrent then fails.
     */
    private static final class Snapshot {
        final Inventory inventory;
        final ServerGamePacketListenerImpl connection;
        final ServerLevel level;
        final Container container;
        final Level menuLevel;
        final AbstractFurnaceBlockEntity furnace;
        final RecipeType<? extends AbstractCookingRecipe> menuType;
        final RecipeType<? extends AbstractCookingRecipe> beType;
        final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> cache;
        final RecipeManager manager;
        final Slot inputSlot;
        final ItemStack carried;
        final ItemStack input;
        final ItemStack carriedCopy;
        final ItemStack inputCopy;
        final Set<Slot> nativeSlots;
        final Set<Slot> selectedSlots;
        final int tick;
        final int selected;
        final int type;
        final int carriedCount;
        final int inputCount;
        final boolean creative;
        final boolean infinite;
        final boolean nativeScope;
        final boolean ready;
        final long generation;
        final BlockState state;
        final KnowledgeData data;
        final KnowledgeData evaluation;

        Snapshot(Frame frame) {
            inventory = frame.player.getInventory();
            connection = frame.player.connection;
            level = frame.player.level();
            tick = frame.player.tickCount;
            selected = inventory.getSelectedSlot();
            creative = frame.player.getAbilities().instabuild;
            infinite = frame.player.hasInfiniteMaterials();
            nativeSlots = frame.access.dtcSurvival$quickcraftSlots();
            // A private copy of the slot set, so later checks can detect members added to or
            // removed from the live set.
            selectedSlots = new HashSet<>(nativeSlots);
            type = frame.access.dtcSurvival$quickcraftType();
            FoodKnowledgeFurnaceSwapMenuAccessor swap = frame.menu instanceof FoodKnowledgeFurnaceSwapMenuAccessor accessor
                    ? accessor
                    : null;
            container = swap == null ? null : swap.dtcSurvival$swapContainer();
            menuLevel = swap == null ? null : swap.dtcSurvival$swapLevel();
            menuType = swap == null ? null : FurnaceRecipeTypes.fromMenu((AbstractFurnaceMenu) swap);
            inputSlot = frame.menu.getSlot(0);
            furnace = inputSlot.container instanceof AbstractFurnaceBlockEntity be ? be : null;
            frame.inputCandidate = inputSlot;
            frame.furnaceCandidate = furnace;
            // nativeScope holds only for the exact Inventory and Slot classes, container slot 0,
            // and an exact FurnaceBlockEntity or SmokerBlockEntity matching the expected type.
            // Outside it, setFromDrag does not intercept.
            nativeScope = inventory.getClass() == Inventory.class && inputSlot.getClass() == Slot.class
                    && inputSlot.getContainerSlot() == 0
                    && (frame.expected == RecipeType.SMELTING
                    ? furnace != null && furnace.getClass() == FurnaceBlockEntity.class
                    : furnace != null && furnace.getClass() == SmokerBlockEntity.class);
            carried = frame.menu.getCarried();
            input = inputSlot.getItem();
            carriedCount = carried.getCount();
            inputCount = input.getCount();
            state = furnace == null ? null : furnace.getBlockState();
            FoodKnowledgeFurnaceCacheAccessor beAccess = furnace instanceof FoodKnowledgeFurnaceCacheAccessor accessor
                    ? accessor
                    : null;
            cache = beAccess == null ? null : beAccess.dtcSurvival$knowledgeQuickCheck();
            beType = beAccess == null ? null : beAccess.dtcSurvival$knowledgeRecipeType();
            manager = level == null ? null : level.recipeAccess();
            // Catalog readiness and generation are recorded so that admission fails if the gate
            // catalog changes during the click.
            ready = KnowledgeRecipeGateManager.catalogReady();
            generation = KnowledgeRecipeGateManager.generation();
            data = frame.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
            // A player without the knowledge attachment is evaluated against an empty
            // KnowledgeData, while data stays null so a later change of attachment is detected.
            evaluation = data == null ? KnowledgeData.empty() : data;
            // Value copies let stacksCurrent detect in-place mutation of the carried and input
            // stacks, which the identity checks cannot see.
            carriedCopy = carried.copy();
            inputCopy = input.copy();
        }
    }

    /**
     * Controls one intercepted write to the input slot. carry is the input count before the drag
     * and newCount the count to be written, and stack, source and remaining are the drag's own
     * objects.
     */
    private static final class Editor {
        final Frame frame;
        final Slot slot;
        final ItemStack stack;
        final ItemStack source;
        final int carry;
        final int maximum;
        final int newCount;
        final LocalIntRef remaining;
        /**
         * Value of stack at entry, used to detect mutation during the chain.
         */
        ItemStack stackCopy;
        RecipeHolder<? extends AbstractCookingRecipe> holder;
        KnowledgeRecipeGate gate;
        /**
         * selected marks that initial chose a recipe, and checking blocks reentry into initial or
         * commit. delegating means no native recipe applies, so only stack consistency is
         * required.
         */
        boolean selected;
        boolean checking;
        boolean rejected;
        boolean writeAttempted;
        boolean neutralized;
        boolean closed;
        boolean delegating;

        Editor(
                Frame frame,
                Slot slot,
                ItemStack stack,
                ItemStack source,
                int carry,
                int maximum,
                int newCount,
                LocalIntRef remaining
        ) {
            this.frame = frame;
            this.slot = slot;
            this.stack = stack;
            this.source = source;
            this.carry = carry;
            this.maximum = maximum;
            this.newCount = newCount;
            this.remaining = remaining;
        }

        void reject() {
            rejected = true;
            frame.invalid = true;
        }

        /**
         * Receivers this editor controls: its own slot, or the snapshot's furnace at container
         * index 0.
         */
        boolean owns(Object receiver, int index) {
            return receiver == slot || receiver == frame.snapshot.furnace && index == 0;
        }

        boolean current() {
            return !closed && !rejected && EDITOR.get() == this && frame.current();
        }

        /**
         * Requires the drag numbers to still fit and the carried source and carried stack to equal
         * the pre-click copy. The written stack must be unmutated and the same item and components
         * as what was carried. Identity is checked both before and after the value comparisons.
         */
        boolean stacksCurrent() {
            Snapshot value = frame.snapshot;
            return current()
                    && frame.identityCurrent()
                    && stackCopy != null
                    && stack.getCount() == newCount
                    && carry == value.inputCount
                    && ItemStack.matches(source, value.carriedCopy)
                    && ItemStack.matches(value.carried, value.carriedCopy)
                    && ItemStack.matches(value.input, value.inputCopy)
                    && ItemStack.matches(stack, stackCopy)
                    && ItemStack.isSameItemSameComponents(stack, value.carriedCopy)
                    && frame.identityCurrent()
                    && current();
        }

        /**
         * Looks up the cooking recipe through the furnace's cached check using a copy of the
         * stack, so the lookup cannot alter it. Null means either no recipe or stale state.
         */
        RecipeHolder<? extends AbstractCookingRecipe> query() {
            if (!stacksCurrent()) {
                return null;
            }
            ItemStack match = stack.copy();
            if (!stacksCurrent()) {
                return null;
            }
            return frame.snapshot.cache.getRecipeFor(new SingleRecipeInput(match), frame.snapshot.level).orElse(null);
        }

        boolean initial() {
            // Rejects a non-positive maximum, a count outside 0..maximum, or a reentrant call
            // before any lookup happens.
            if (checking || maximum <= 0 || newCount < 0 || newCount > maximum || !stacksCurrent()) {
                return false;
            }
            checking = true;
            try {
                holder = query();
                if (!stacksCurrent()) {
                    return false;
                }
                // A recipe that needs a special book is never admitted through this path.
                if (holder != null && SpecialBookRecipeAccess.required(holder.id().identifier()) != null) {
                    return false;
                }
                // No recipe, or one that is not exactly SmeltingRecipe or SmokingRecipe of the
                // expected type, skips the knowledge gate. Otherwise the gate for the recipe id is
                // looked up, and it may be absent.
                delegating = holder == null || !nativeRecipe(holder, frame.expected);
                gate = delegating ? null : KnowledgeRecipeGateManager.gate(holder.id().identifier()).orElse(null);
                selected = true;
                return admitted();
            } finally {
                checking = false;
            }
        }

        /**
         * For a native recipe, the catalog must be ready now and at snapshot time with the same
         * generation, and the recipe and gate objects must be unchanged. If a gate exists, its id
         * must match the recipe, the knowledge attachment must be the same object, and the guard
         * must allow it. The menu must also still be valid for the player.
         */
        boolean admitted() {
            Snapshot value = frame.snapshot;
            if (selected && delegating) {
                return stacksCurrent();
            }
            if (!selected
                    || !stacksCurrent()
                    || !value.ready
                    || !KnowledgeRecipeGateManager.catalogReady()
                    || KnowledgeRecipeGateManager.generation() != value.generation
                    || holder != null
                    && (value.manager.byKey(holder.id()).orElse(null) != holder
                    || KnowledgeRecipeGateManager.gate(holder.id().identifier()).orElse(null) != gate)) {
                return false;
            }
            if (gate != null
                    && (!nativeRecipe(holder, frame.expected)
                    || !gate.recipeId().equals(holder.id().identifier())
                    || frame.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) != value.data
                    || !KnowledgeCraftingGuard.evaluate(value.evaluation, gate).allowed())) {
                return false;
            }
            return frame.menu.stillValid(frame.player) && stacksCurrent() && catalogTail();
        }

        /**
         * Final recheck that the catalog, recipe registration, gate and knowledge attachment are
         * unchanged, bracketed by identity and currency checks.
         */
        boolean catalogTail() {
            Snapshot value = frame.snapshot;
            return current()
                    && value.ready
                    && KnowledgeRecipeGateManager.catalogReady()
                    && KnowledgeRecipeGateManager.generation() == value.generation
                    && (holder == null
                    || value.manager.byKey(holder.id()).orElse(null) == holder
                    && KnowledgeRecipeGateManager.gate(holder.id().identifier()).orElse(null) == gate)
                    && (gate == null
                    || frame.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == value.data)
                    && frame.identityCurrent()
                    && current();
        }

        /**
         * Runs from beforeWrite at the moment of writing. Admission is repeated, the recipe lookup
         * must return the same holder object, and the slot's limit for the source must still equal
         * maximum, so any change since initial blocks the write.
         */
        boolean commit() {
            if (checking || !admitted()) {
                return false;
            }
            checking = true;
            try {
                if (query() != holder || slot.getMaxStackSize(source) != maximum || !admitted()) {
                    return false;
                }
                return stacksCurrent() && (delegating || catalogTail());
            } finally {
                checking = false;
            }
        }
    }

    /**
     * True only for a recipe of exactly SmeltingRecipe or SmokingRecipe class whose own type is
     * the expected one; any other type or subclass is false.
     */
    private static boolean nativeRecipe(
            RecipeHolder<? extends AbstractCookingRecipe> holder,
            RecipeType<? extends AbstractCookingRecipe> type
    ) {
        return holder != null
                && (type == RecipeType.SMELTING
                ? holder.value().getClass() == SmeltingRecipe.class
                : type == RecipeType.SMOKING && holder.value().getClass() == SmokingRecipe.class)
                && holder.value().getType() == type;
    }

    /**
     * Single-use authorisation for exactly one upcoming step. before is the paired stack, slot the
     * index, and inside the preserveRequested flag, all matched by identity or equality in enter.
     */
    private static final class Permit {
        final Editor editor;
        final Step step;
        final Object receiver;
        final ItemStack stack;
        final ItemStack before;
        final int slot;
        final boolean inside;
        boolean used;

        Permit(
                Editor editor,
                Step step,
                Object receiver,
                ItemStack stack,
                ItemStack before,
                int slot,
                boolean inside
        ) {
            this.editor = editor;
            this.step = step;
            this.receiver = receiver;
            this.stack = stack;
            this.before = before;
            this.slot = slot;
            this.inside = inside;
        }
    }

    /**
     * A step that is in progress. delegated allows only one hand-off from it, and terminal allows
     * only one beforeWrite decision.
     */
    private static final class Call {
        final Editor editor;
        final Step step;
        final Object receiver;
        final ItemStack stack;
        final ItemStack before;
        final int slot;
        final boolean inside;
        boolean closed;
        boolean delegated;
        boolean terminal;

        Call(
                Editor editor,
                Step step,
                Object receiver,
                ItemStack stack,
                ItemStack before,
                int slot,
                boolean inside
        ) {
            this.editor = editor;
            this.step = step;
            this.receiver = receiver;
            this.stack = stack;
            this.before = before;
            this.slot = slot;
            this.inside = inside;
        }
    }
}
