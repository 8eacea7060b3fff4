/*
 * Gates the placing of a carried item into slot 0 of a vanilla furnace or smoker menu on the
 * server by the player's recipe knowledge. clicked wraps the menu's pickup click and captures a
 * Snapshot of the player, both stacks, the furnace, its recipe cache and the knowledge catalog. It
 * publishes a Frame through a thread-local for as long as the original click runs. The insert,
 * safeInsert, beforeInsert and beforeExchange hooks find their calls inside that click by identity
 * against the frame. They allow exactly one move, either the chain insert, safeInsert,
 * beforeInsert or a lone beforeExchange. Any out-of-order call, changed state or failed check
 * marks the frame invalid, and after that every hook refuses for the rest of the click.
 */
package com.ixnovik.survival.cooking;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.mixin.FoodKnowledgeFurnaceCacheAccessor;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.SpecialBookRecipeAccess;
import com.ixnovik.survival.util.ComponentPatchView;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no instances; all per-click state lives in the thread-local frame, so hooks called further
 * down the same click can find it without extra parameters.
 */
public final class FoodKnowledgeFurnacePickupRuntime {
    // Furnace/smoker input-slot pickup click currently being processed on this thread.
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private FoodKnowledgeFurnacePickupRuntime() {
    }

    /**
     * original runs exactly once on every path. Only a left (0) or right (1) PICKUP on slot 0 of
     * exactly FurnaceMenu or SmokerMenu by a ServerPlayer gets a frame; subclasses of those menus
     * take the plain path because the class comparison is exact.
     */
    public static void clicked(
            AbstractContainerMenu menu,
            int slotId,
            int button,
            ContainerInput input,
            Player player,
            Runnable original
    ) {
        // A frame already present means this click was entered from inside another guarded click.
        // The outer frame is poisoned so it can no longer admit anything once the nested click
        // returns.
        Frame stale = ACTIVE.get();
        if (stale != null) {
            stale.invalid = true;
        }
        RecipeType<? extends AbstractCookingRecipe> type = menu.getClass() == FurnaceMenu.class
                ? RecipeType.SMELTING
                : menu.getClass() == SmokerMenu.class ? RecipeType.SMOKING : null;
        // && binds tighter than ||, so the button part reads as "neither 0 nor 1"; for example
        // button 2 takes the plain path.
        if (input != ContainerInput.PICKUP || slotId != 0 || button != 0 && button != 1
                || type == null || !(player instanceof ServerPlayer serverPlayer)) {
            original.run();
            return;
        }

        ServerLevel level = serverPlayer.level();
        if (level == null) {
            original.run();
            return;
        }

        // The slot, its container slot index and the container's class must all be exactly the
        // vanilla ones, so later identity checks refer to a plain furnace or smoker input slot.
        Slot slot = menu.getSlot(0);
        boolean ownerType = type == RecipeType.SMELTING
                ? slot.container.getClass() == FurnaceBlockEntity.class
                : slot.container.getClass() == SmokerBlockEntity.class;
        if (slot.getClass() != Slot.class || slot.getContainerSlot() != 0 || !ownerType) {
            original.run();
            return;
        }

        // The cast holds because ownerType has already confirmed the container is exactly
        // FurnaceBlockEntity or SmokerBlockEntity.
        Frame frame = new Frame(menu, slot, (AbstractFurnaceBlockEntity) slot.container, level, serverPlayer, type, button);
        // A frame created inside another click starts invalid, so hooks inside a re-entrant click
        // refuse their move instead of admitting it.
        frame.invalid = stale != null;
        ACTIVE.set(frame);
        try {
            // The frame is published before the snapshot is taken, and current() is false until
            // the snapshot exists. A hook fired while the snapshot is being captured therefore
            // fails, and the snapshot always records state from before the click.
            frame.snapshot = new Snapshot(frame);
            original.run();
        } finally {
            // invalid is never cleared once set, so anything still holding this frame after the
            // click can never admit through it. The outer frame is then restored as active,
            // already poisoned.
            frame.invalid = true;
            if (stale == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(stale);
            }
        }
    }

    /**
     * First step of dropping the carried stack onto the input. It must be the click's first
     * guarded operation and receive the snapshot's carried stack, with increment equal to the
     * whole carried count for a left click or 1 for a right click. On refusal it returns stack
     * without calling original.
     */
    public static ItemStack insert(
            AbstractContainerMenu menu,
            Slot slot,
            ItemStack stack,
            int increment,
            Supplier<ItemStack> original
    ) {
        // Calls for other menus or slots, or with no click in progress, pass through unchanged.
        Frame frame = ACTIVE.get();
        if (frame == null || frame.menu != menu || frame.slot != slot) {
            return original.get();
        }
        if (!frame.current() || frame.checking || frame.entering || frame.inside) {
            frame.invalid = true;
            return stack;
        }

        // operations is shared with beforeExchange, so a second insert, or an exchange after an
        // insert, fails.
        frame.operations++;
        if (frame.operations != 1 || !frame.argumentCurrent(stack, increment)) {
            frame.invalid = true;
            return stack;
        }

        // entering tells safeInsert that it is the expected next call on this slot.
        frame.entering = true;
        try {
            return original.get();
        } finally {
            frame.entering = false;
        }
    }

    /**
     * Second step, valid only while insert has set entering, with the same carried stack and a
     * limit that satisfies the same button rule. It moves the frame from entering to inside so
     * that beforeInsert can run.
     */
    public static ItemStack safeInsert(Slot slot, ItemStack stack, int maxStackSize, Supplier<ItemStack> original) {
        Frame frame = ACTIVE.get();
        if (frame == null || frame.slot != slot) {
            return original.get();
        }
        if (!frame.current() || !frame.entering || frame.inside || frame.checking
                || !frame.argumentCurrent(stack, maxStackSize)) {
            frame.invalid = true;
            return stack;
        }

        // entering is cleared before original runs, so a second safeInsert nested inside this one
        // is refused.
        frame.entering = false;
        frame.inside = true;
        try {
            return original.get();
        } finally {
            frame.inside = false;
        }
    }

    /**
     * Last gate before the slot accepts items. restrictor must be the very input stack captured in
     * the snapshot, and amount must lie between 1 and the lesser of carriedLimit and the captured
     * carried count. For example, a right click while carrying 16 gives carriedLimit 1, so only
     * amount 1 passes. With no matching frame it returns true and leaves unrelated inserts alone.
     */
    public static boolean beforeInsert(Slot slot, ItemStack stack, int carriedLimit, ItemStack restrictor, int amount) {
        Frame frame = ACTIVE.get();
        if (frame == null || frame.slot != slot) {
            return true;
        }
        if (!frame.inside || !frame.argumentCurrent(stack, carriedLimit)
                || frame.snapshot == null || restrictor != frame.snapshot.input
                || amount <= 0 || amount > Math.min(carriedLimit, frame.snapshot.carriedCount)) {
            frame.invalid = true;
            return false;
        }
        // admit succeeds at most once per frame because it sets debits.
        return frame.admit();
    }

    /**
     * Swap path for the same click. It must be the click's first guarded operation, so it excludes
     * the insert chain. Both stacks must be the snapshot's objects, and an empty carried stack is
     * refused.
     */
    public static boolean beforeExchange(AbstractContainerMenu menu, Slot slot, ItemStack input, ItemStack carried) {
        Frame frame = ACTIVE.get();
        if (frame == null || frame.menu != menu || frame.slot != slot) {
            return true;
        }
        if (!frame.current() || frame.checking || frame.entering || frame.inside) {
            frame.invalid = true;
            return false;
        }
        frame.operations++;
        if (frame.operations != 1 || frame.snapshot == null
                || input != frame.snapshot.input || carried != frame.snapshot.carried
                || frame.snapshot.carriedCount <= 0) {
            frame.invalid = true;
            return false;
        }
        return frame.admit();
    }

    /**
     * Per-click state: identities captured when the click starts, plus flags that track progress
     * through the hooks. entering, inside and checking mark separate phases. invalid only ever
     * goes from false to true.
     */
    private static final class Frame {
        /**
         * Recorded so that a frame reached from another thread is never current.
         */
        final Thread thread = Thread.currentThread();
        final AbstractContainerMenu menu;
        final Slot slot;
        final AbstractFurnaceBlockEntity furnace;
        final ServerLevel level;
        final ServerPlayer player;
        final RecipeType<? extends AbstractCookingRecipe> expected;
        final int button;
        Snapshot snapshot;
        /**
         * operations counts insert and exchange attempts; debits becomes 1 once admit has allowed
         * the move.
         */
        int operations;
        int debits;
        boolean invalid;
        boolean entering;
        boolean inside;
        boolean checking;

        Frame(
                AbstractContainerMenu menu,
                Slot slot,
                AbstractFurnaceBlockEntity furnace,
                ServerLevel level,
                ServerPlayer player,
                RecipeType<? extends AbstractCookingRecipe> expected,
                int button
        ) {
            this.menu = menu;
            this.slot = slot;
            this.furnace = furnace;
            this.level = level;
            this.player = player;
            this.expected = expected;
            this.button = button;
        }

        /**
         * Every check starts here. The frame must not be invalidated, must be on its creating
         * thread, must still be the active frame and must have a snapshot.
         */
        boolean current() {
            return !invalid && Thread.currentThread() == thread
                    && ACTIVE.get() == this && snapshot != null;
        }

        /**
         * For button 0 the limit must equal the whole carried count, and for button 1 it must be
         * exactly 1. For example, carrying 12 on a left click requires 12. A carried count of zero
         * never passes.
         */
        boolean argumentCurrent(ItemStack stack, int carriedLimit) {
            Snapshot snapshot = this.snapshot;
            return current() && stack == snapshot.carried
                    && snapshot.carriedCount > 0
                    && carriedLimit == (button == 0 ? snapshot.carriedCount : 1);
        }

        // True only while player, menu, slot stacks and furnace are exactly as captured in the snapshot.
        boolean identityCurrent() {
            Snapshot snapshot = this.snapshot;
            // Checks run only on the server thread and only if a connection was captured.
            if (!current() || !level.getServer().isSameThread() || snapshot.connection == null) {
                return false;
            }
            // Most comparisons are by reference, so a replaced inventory, menu, stack, block
            // state, recipe cache or recipe manager fails even if its content is equal. Matching
            // tickCount limits admission to the same player tick as the click. Counts, item types
            // and component patches of both stacks must still match the snapshot. The block at the
            // furnace's position must still be this block entity, in the captured state and of the
            // block that matches the expected recipe type.
            if (player.connection != snapshot.connection || snapshot.connection.player != player
                    || player.hasDisconnected()
                    || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                    || player.level() != level
                    || player.containerMenu != menu || player.tickCount != snapshot.tick
                    || player.isRemoved() || !player.isAlive() || player.isSpectator()
                    || player.getAbilities().instabuild != snapshot.creative
                    || player.hasInfiniteMaterials() != snapshot.infinite
                    || player.getInventory() != snapshot.inventory
                    || snapshot.inventory.player != player
                    || snapshot.inventory.getSelectedSlot() != snapshot.selected
                    || menu.getSlot(0) != slot || slot.getClass() != Slot.class
                    || slot.container != furnace || slot.getContainerSlot() != 0
                    || menu.getCarried() != snapshot.carried
                    || slot.getItem() != snapshot.input
                    || snapshot.carried.getCount() != snapshot.carriedCount
                    || snapshot.input.getCount() != snapshot.inputCount
                    || snapshot.carried.typeHolder() != snapshot.carriedType
                    || snapshot.input.typeHolder() != snapshot.inputType
                    || furnace.getLevel() != level || furnace.isRemoved()
                    || furnace.getBlockState() != snapshot.state
                    || !level.isLoaded(furnace.getBlockPos())
                    || level.getBlockEntity(furnace.getBlockPos()) != furnace
                    || level.getBlockState(furnace.getBlockPos()) != snapshot.state
                    || (expected == RecipeType.SMELTING
                            ? !snapshot.state.is(Blocks.FURNACE)
                            : !snapshot.state.is(Blocks.SMOKER))
                    || !(furnace instanceof FoodKnowledgeFurnaceCacheAccessor cacheAccessor)
                    || snapshot.cache == null
                    || cacheAccessor.dtcSurvival$knowledgeQuickCheck() != snapshot.cache
                    || cacheAccessor.dtcSurvival$knowledgeRecipeType() != snapshot.beType
                    || snapshot.beType != expected
                    || level.recipeAccess() != snapshot.manager
                    || !snapshot.carriedComponents.current(snapshot.carried)
                    || !snapshot.inputComponents.current(snapshot.input)
                    || !current()) {
                return false;
            }
            return true;
        }

        /**
         * The knowledge catalog's readiness and generation must be unchanged since the snapshot,
         * so that gate lookups see the same catalog.
         */
        boolean catalogCurrent() {
            Snapshot snapshot = this.snapshot;
            return current() && KnowledgeRecipeGateManager.catalogReady() == snapshot.ready
                    && KnowledgeRecipeGateManager.generation() == snapshot.generation;
        }

        /**
         * Uses the furnace's own cached recipe check. Each call receives a fresh copy of
         * recipeInput, so the recorded stack is never handed to the lookup. Returns null when no
         * recipe matches.
         */
        RecipeHolder<? extends AbstractCookingRecipe> query() {
            return snapshot.cache.getRecipeFor(
                    new SingleRecipeInput(snapshot.recipeInput.copy()),
                    level
            ).orElse(null);
        }

        /**
         * Exact class match: other AbstractCookingRecipe subclasses are not treated as native and
         * get no knowledge gate.
         */
        boolean nativeRecipe(RecipeHolder<? extends AbstractCookingRecipe> recipe) {
            return expected == RecipeType.SMELTING
                    ? recipe.value().getClass() == SmeltingRecipe.class
                    : recipe.value().getClass() == SmokingRecipe.class;
        }

        // Allows the single insertion of this click once the recipe passes the knowledge gate; any failure invalidates the frame.
        boolean admit() {
            // A nonzero debits means this frame already admitted once, so a second call fails.
            if (!current() || checking || debits != 0 || !identityCurrent() || !catalogCurrent()) {
                invalid = true;
                return false;
            }
            // While checking is set, insert, safeInsert and beforeExchange invalidate the frame if
            // they are re-entered during the lookup or the knowledge evaluation.
            checking = true;
            boolean completed = false;
            try {
                RecipeHolder<? extends AbstractCookingRecipe> recipe = query();
                // Identity and catalog are checked again after the lookup, since the lookup runs
                // code outside this class.
                if (!identityCurrent() || !catalogCurrent()) {
                    return false;
                }
                // A recipe tied to a special book is refused here whatever its type.
                if (recipe != null && SpecialBookRecipeAccess.required(recipe.id().identifier()) != null) {
                    return false;
                }
                // An absent or non-native recipe gets no gate and goes straight to the consistency
                // checks. For example, a carried item with no smelting recipe is admitted if
                // nothing else has changed.
                boolean nativeRecipe = recipe != null && nativeRecipe(recipe);
                KnowledgeRecipeGate gate = nativeRecipe
                        ? KnowledgeRecipeGateManager.gate(recipe.id().identifier()).orElse(null)
                        : null;
                // A native recipe needs a ready catalog and the expected recipe type. If it has a
                // gate, the snapshot's knowledge (empty when the player had none) must be allowed
                // by it. A native recipe without a gate passes.
                if (nativeRecipe && (!snapshot.ready || recipe.value().getType() != expected
                        || gate != null && !KnowledgeCraftingGuard.evaluate(snapshot.evaluation, gate).allowed())) {
                    return false;
                }
                // A second lookup must return the same holder, and the recipe manager must still
                // map its id to that holder.
                if (query() != recipe || !identityCurrent() || !catalogCurrent()) {
                    return false;
                }
                if (recipe != null && snapshot.manager.byKey(recipe.id()).orElse(null) != recipe) {
                    return false;
                }
                // The gate object must be unchanged, and when a gate was applied the player's
                // knowledge attachment must still be the object that was evaluated.
                if (nativeRecipe && KnowledgeRecipeGateManager.gate(recipe.id().identifier()).orElse(null) != gate) {
                    return false;
                }
                if (nativeRecipe && gate != null
                        && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) != snapshot.data) {
                    return false;
                }
                // stillValid is called between two full rounds of checks, so every condition is
                // confirmed again after it returns.
                if (!menu.stillValid(player)) {
                    return false;
                }
                if (!identityCurrent() || !catalogCurrent()
                        || recipe != null && snapshot.manager.byKey(recipe.id()).orElse(null) != recipe
                        || nativeRecipe && KnowledgeRecipeGateManager.gate(recipe.id().identifier()).orElse(null) != gate
                        || nativeRecipe && gate != null
                        && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) != snapshot.data || !identityCurrent()) {
                    return false;
                }
                // Recording the debit before returning makes any later admit on this frame fail.
                debits = 1;
                return completed = true;
            } finally {
                checking = false;
                // Every refusal inside the try, including a thrown exception, poisons the frame so
                // that later hooks of this click refuse as well.
                if (!completed) {
                    invalid = true;
                }
            }
        }
    }

    /**
     * Captured once, before the original click runs. Afterwards the live state is compared against
     * it, mostly by identity.
     */
    private static final class Snapshot {
        final Inventory inventory;
        final ServerGamePacketListenerImpl connection;
        final int tick;
        final int selected;
        final int carriedCount;
        final int inputCount;
        final boolean creative;
        final boolean infinite;
        final boolean ready;
        final long generation;
        final ItemStack carried;
        final ItemStack input;
        final ItemStack recipeInput;
        final Object carriedType;
        final Object inputType;
        final ComponentWitness carriedComponents;
        final ComponentWitness inputComponents;
        final BlockState state;
        final RecipeManager manager;
        final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> cache;
        final RecipeType<? extends AbstractCookingRecipe> beType;
        final KnowledgeData data;
        final KnowledgeData evaluation;

        Snapshot(Frame frame) {
            inventory = frame.player.getInventory();
            connection = frame.player.connection;
            tick = frame.player.tickCount;
            selected = inventory.getSelectedSlot();
            creative = frame.player.getAbilities().instabuild;
            infinite = frame.player.hasInfiniteMaterials();
            carried = frame.menu.getCarried();
            input = frame.slot.getItem();
            carriedCount = carried.getCount();
            inputCount = input.getCount();
            carriedType = carried.typeHolder();
            inputType = input.typeHolder();
            carriedComponents = new ComponentWitness(carried);
            inputComponents = new ComponentWitness(input);
            // A copy keeps the recipe lookup on the carried contents as they were before the
            // click, whatever later happens to the carried stack.
            recipeInput = carried.copy();
            state = frame.furnace.getBlockState();
            manager = frame.level.recipeAccess();
            // Without the accessor interface, cache and beType stay null, and identityCurrent then
            // always fails.
            FoodKnowledgeFurnaceCacheAccessor accessor = frame.furnace instanceof FoodKnowledgeFurnaceCacheAccessor candidate
                    ? candidate
                    : null;
            cache = accessor == null ? null : accessor.dtcSurvival$knowledgeQuickCheck();
            beType = accessor == null ? null : accessor.dtcSurvival$knowledgeRecipeType();
            ready = KnowledgeRecipeGateManager.catalogReady();
            generation = KnowledgeRecipeGateManager.generation();
            data = frame.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
            // evaluation uses empty knowledge when there is no attachment, while data keeps null,
            // so an attachment created later counts as a change.
            evaluation = data == null ? KnowledgeData.empty() : data;
        }
    }

    // Identity-based record of a stack's component patch, used to detect any change to it.
    private static final class ComponentWitness {
        /**
         * Keyed by component type identity.
         */
        final Map<DataComponentType<?>, Optional<?>> values = new IdentityHashMap<>();

        ComponentWitness(ItemStack stack) {
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry
                    : ComponentPatchView.entries(stack.getComponentsPatch())) {
                values.put(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Requires the same patch size and, for each live entry, a recorded entry of that type
         * with the same presence and the same value by reference. An equal but newly created value
         * fails. Equal size plus every live key being recorded means no key was added or dropped.
         */
        boolean current(ItemStack stack) {
            DataComponentPatch patch = stack.getComponentsPatch();
            if (patch.size() != values.size()) {
                return false;
            }
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : ComponentPatchView.entries(patch)) {
                Optional<?> expected = values.get(entry.getKey());
                if (expected == null || expected.isPresent() != entry.getValue().isPresent()
                        || expected.orElse(null) != entry.getValue().orElse(null)) {
                    return false;
                }
            }
            return true;
        }
    }
}
