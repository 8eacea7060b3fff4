/*
 * Guards one server-side interaction: right-clicking a carried bundle onto the empty input slot of
 * a vanilla furnace or smoker, so that food unloaded from the bundle reaches the slot only when
 * the player's recipe knowledge permits it. override opens a thread-local Frame. The later hooks
 * must then arrive in order: event, carriedDispatch, stackItem, itemDispatch, bundleBody,
 * bundleInsert, unary, unaryDispatch, safeInsert, beforeInsert. Each one spends a single-use
 * Permit issued by the stage before it. Any mismatch in lookup, order, objects or world state
 * poisons the frame, after which insert stages return the food untouched or refuse it. Only
 * beforeInsert can admit food, through Frame.admit, at most once per frame.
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

import java.lang.invoke.MethodHandles;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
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
 * Holds only static hook entry points; all per-click state lives in Frame objects reached through
 * ACTIVE, so nothing is shared between threads.
 */
public final class FoodKnowledgeBundleRuntime {
    // Tracks the bundle right-click on a furnace/smoker input slot currently being handled on this thread.
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private FoodKnowledgeBundleRuntime() {
    }

    /**
     * Entry stage for a container click. A frame is created only for a right-button PICKUP on slot
     * 0 of an exact FurnaceMenu or SmokerMenu by a ServerPlayer; every other case runs vanilla
     * untouched. The finally block always retires the frame and restores ACTIVE, even if original
     * throws, so no permit or flag outlives the click.
     */
    public static boolean override(
        MethodHandles.Lookup lookup,
        AbstractContainerMenu menu,
        int slotId,
        int button,
        ContainerInput input,
        Player player,
        ClickAction action,
        Slot slot,
        ItemStack clicked,
        ItemStack carried,
        Supplier<Boolean> original
    ) {
        // A rejected lookup falls back to vanilla; validOrigin has already poisoned any owned
        // frame on this thread.
        if (!validOrigin(lookup, AbstractContainerMenu.class)) {
            return original.get();
        }

        // A click arriving while another is still being handled on this thread poisons the outer
        // frame, and the new frame starts invalid as well, so neither nested click can admit food.
        Frame outer = ACTIVE.get();
        if (outer != null) {
            outer.invalid = true;
        }

        // Exact class comparison: any other menu, including subclasses of these two, yields null
        // and is left to vanilla.
        RecipeType<? extends AbstractCookingRecipe> expected = menu.getClass() == FurnaceMenu.class
            ? RecipeType.SMELTING
            : menu.getClass() == SmokerMenu.class ? RecipeType.SMOKING : null;
        if (expected == null
            || input != ContainerInput.PICKUP
            || slotId != 0
            || button != 1
            || action != ClickAction.SECONDARY
            || !(player instanceof ServerPlayer serverPlayer)) {
            return original.get();
        }

        ServerLevel level = serverPlayer.level();
        // The slot must be the menu's first slot, of plain Slot class, backed by container slot 0
        // of exactly the block entity class matching the menu kind; the cast below relies on this.
        if (level == null || slot != menu.getSlot(0) || slot.getClass() != Slot.class
            || slot.getContainerSlot() != 0
            || (expected == RecipeType.SMELTING
            ? slot.container.getClass() != FurnaceBlockEntity.class
            : slot.container.getClass() != SmokerBlockEntity.class)) {
            return original.get();
        }

        Frame created = new Frame(
            menu,
            slot,
            (AbstractFurnaceBlockEntity) slot.container,
            level,
            serverPlayer,
            expected,
            clicked,
            carried
        );
        // A nested frame starts invalid, so current() is false for it and it can never take a
        // permit.
        created.invalid = outer != null;
        ACTIVE.set(created);
        try {
            // reading is raised while the carried stack is inspected, so hooked calls fired by
            // these reads fail same() or the insert checks and poison the frame.
            created.reading = true;
            try {
                // Only a lone bundle (count 1, exact BundleItem class) over an empty input slot
                // gets a snapshot; without one owned() is false and every later hook passes
                // straight to vanilla.
                Item item = carried.getItem();
                if (item.getClass() == BundleItem.class
                    && carried.getCount() == 1
                    && clicked.isEmpty()) {
                    created.snapshot = new Snapshot(created, (BundleItem) item);
                }
            } finally {
                created.reading = false;
            }

            // The first permit is issued only if the world still matches the snapshot just taken;
            // event spends it.
            if (created.owned() && created.observeIdentity()) {
                created.eventPermit = new Permit(created);
            }
            // Vanilla click handling runs here, and it is from inside this call that the later
            // hooks are reached on the same thread.
            return original.get();
        } finally {
            created.retire();
            if (outer == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(outer);
            }
        }
    }

    /**
     * Second stage, given the carried and clicked stacks. It spends eventPermit. Only when the
     * stacks, slot, action and player are the frame's own and vanilla returns false does it issue
     * dispatchPermit for carriedDispatch. A true result issues nothing, so the chain stops there.
     */
    public static boolean event(
        MethodHandles.Lookup lookup,
        AbstractContainerMenu menu,
        ItemStack carried,
        ItemStack clicked,
        Slot slot,
        ClickAction action,
        Player player,
        Supplier<Boolean> original
    ) {
        if (!validOrigin(lookup, AbstractContainerMenu.class)) {
            return original.get();
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || frame.menu != menu) {
            return original.get();
        }

        boolean matched = frame.same(carried, slot, action, player)
            && clicked == frame.clicked
            && frame.take(frame.eventPermit);
        // Cleared whether or not it matched, so a repeated call finds no permit to spend.
        frame.eventPermit = null;
        if (!matched) {
            frame.invalid = true;
        }

        // Vanilla runs with reading set, so stage hooks nested directly inside it fail same() or
        // take() and poison the frame.
        frame.reading = true;
        boolean result;
        try {
            result = original.get();
        } finally {
            frame.reading = false;
        }

        if (matched && !result && frame.observeIdentity()) {
            frame.dispatchPermit = new Permit(frame);
        }

        return result;
    }

    /**
     * Third stage: spends dispatchPermit and grants stackPermit for the item read on the carried
     * stack. When vanilla returns, the stack, item and bundle permits are dropped even if unspent,
     * so none survive into a later call.
     */
    public static boolean carriedDispatch(
        MethodHandles.Lookup lookup,
        AbstractContainerMenu menu,
        ItemStack carried,
        Slot slot,
        ClickAction action,
        Player player,
        Supplier<Boolean> original
    ) {
        if (!validOrigin(lookup, AbstractContainerMenu.class)) {
            return original.get();
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || frame.menu != menu) {
            return original.get();
        }

        boolean matched = frame.same(carried, slot, action, player)
            && frame.take(frame.dispatchPermit)
            && frame.observeIdentity();
        frame.dispatchPermit = null;
        if (matched) {
            frame.stackPermit = new Permit(frame);
        } else {
            frame.invalid = true;
        }

        try {
            return original.get();
        } finally {
            frame.stackPermit = null;
            frame.itemPermit = null;
            frame.bundlePermit = null;
        }
    }

    /**
     * Fourth stage, seen when the item of a stack is read from ItemStack code. Only the frame's
     * own carried stack is examined, and the item is always returned unchanged. Without a matching
     * permit, or if the item is not the exact BundleItem captured in the snapshot, the frame is
     * poisoned instead of granting itemPermit.
     */
    public static Item stackItem(
        MethodHandles.Lookup lookup,
        ItemStack stack,
        Slot slot,
        ClickAction action,
        Player player,
        Supplier<Item> original
    ) {
        if (!validOrigin(lookup, ItemStack.class)) {
            return original.get();
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || stack != frame.carried) {
            return original.get();
        }

        boolean matched = frame.same(stack, slot, action, player)
            && frame.take(frame.stackPermit);
        frame.stackPermit = null;
        if (!matched) {
            frame.invalid = true;
        }

        frame.reading = true;
        Item item;
        try {
            item = original.get();
        } finally {
            frame.reading = false;
        }

        // Checked after vanilla returns, so a different item, including a BundleItem subclass,
        // stops the chain before itemDispatch.
        if (!matched
            || item != frame.snapshot.bundle
            || item.getClass() != BundleItem.class
            || !frame.observeIdentity()) {
            frame.invalid = true;
        } else {
            frame.itemPermit = new Permit(frame);
        }
        return item;
    }

    /**
     * Fifth stage, called from ItemStack code with the resolved item. It spends itemPermit and
     * grants bundlePermit for the bundle's own handling; that permit is dropped when vanilla
     * returns.
     */
    public static boolean itemDispatch(
        MethodHandles.Lookup lookup,
        Item item,
        ItemStack carried,
        Slot slot,
        ClickAction action,
        Player player,
        Supplier<Boolean> original
    ) {
        if (!validOrigin(lookup, ItemStack.class)) {
            return original.get();
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || carried != frame.carried) {
            return original.get();
        }

        boolean matched = item == frame.snapshot.bundle
            && frame.same(carried, slot, action, player)
            && frame.take(frame.itemPermit)
            && frame.observeIdentity();
        frame.itemPermit = null;
        if (matched) {
            frame.bundlePermit = new Permit(frame);
        } else {
            frame.invalid = true;
        }

        try {
            return original.get();
        } finally {
            frame.bundlePermit = null;
        }
    }

    /**
     * Sixth stage, inside BundleItem code. inBody blocks a second concurrent body. Leaving the
     * body always clears both insert permits, so a later insert cannot spend a permit left over
     * from this body.
     */
    public static boolean bundleBody(
        MethodHandles.Lookup lookup,
        BundleItem item,
        ItemStack carried,
        Slot slot,
        ClickAction action,
        Player player,
        Supplier<Boolean> original
    ) {
        if (!validOrigin(lookup, BundleItem.class)) {
            return original.get();
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || carried != frame.carried) {
            return original.get();
        }

        boolean opened = item == frame.snapshot.bundle
            && frame.same(carried, slot, action, player)
            && !frame.inBody
            && frame.take(frame.bundlePermit)
            && frame.observeIdentity();
        frame.bundlePermit = null;
        // Vanilla still runs on failure, but with the frame invalid the insert hooks below hand
        // back the food instead of inserting it.
        if (!opened) {
            frame.invalid = true;
            return original.get();
        }

        frame.inBody = true;
        try {
            return original.get();
        } finally {
            frame.inBody = false;
            frame.unaryPermit = null;
            frame.twoPermit = null;
        }
    }

    /**
     * Seventh stage: the bundle is about to place food into the input slot. Everything must match
     * the snapshot, including the very BundleContents instance, and insertions must step from 0 to
     * 1, so a second insert in the same frame fails. The food is then snapshotted and unaryPermit
     * issued. On any failure vanilla is skipped and food is returned as is.
     */
    public static ItemStack bundleInsert(
        MethodHandles.Lookup lookup,
        BundleItem item,
        ItemStack carried,
        Slot slot,
        ItemStack food,
        BundleContents contents,
        BundleContents.Mutable mutable,
        Player player,
        Supplier<ItemStack> original
    ) {
        // With a rejected lookup, a call aimed at an owned frame's slot skips vanilla and returns
        // food; calls for other slots run vanilla.
        if (!validOrigin(lookup, BundleItem.class)) {
            Frame frame = ACTIVE.get();
            return frame == null || !frame.owned() || frame.slot != slot ? original.get() : food;
        }
        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || frame.slot != slot) {
            return original.get();
        }

        // ++insertions is reached only if every earlier test passed; once it has become 1, any
        // further call sees 2 and fails.
        if (!frame.current()
            || frame.reading
            || !frame.inBody
            || item != frame.snapshot.bundle
            || carried != frame.carried
            || player != frame.player
            || contents != frame.snapshot.contents
            || ++frame.insertions != 1
            || food == null
            || !frame.observeIdentity()) {
            frame.invalid = true;
            return food;
        }

        // FoodSnapshot reads the stack's count, type and components, so reading is set to reject
        // hooks fired by those reads.
        frame.reading = true;
        try {
            frame.food = new FoodSnapshot(food);
        } finally {
            frame.reading = false;
        }

        if (!frame.foodCurrent() || !frame.observeIdentity()) {
            frame.invalid = true;
            return food;
        }

        // Both insert permits are cleared when vanilla returns, so neither outlives this insert.
        frame.unaryPermit = new Permit(frame);
        try {
            return original.get();
        } finally {
            frame.unaryPermit = null;
            frame.twoPermit = null;
        }
    }

    /**
     * Eighth stage, an insert on the frame's slot taking just the food stack. It must run inside
     * the bundle body but before either deeper insert stage, and with the exact stack snapshotted
     * by bundleInsert. It spends unaryPermit and marks inUnary for the counted insert nested
     * inside it.
     */
    public static ItemStack unary(
        MethodHandles.Lookup lookup,
        Slot slot,
        ItemStack food,
        Supplier<ItemStack> original
    ) {
        if (!validOrigin(lookup, Slot.class)) {
            Frame frame = ACTIVE.get();
            return frame == null || !frame.owned() || frame.slot != slot ? original.get() : food;
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || frame.slot != slot) {
            return original.get();
        }

        boolean ok = frame.current()
            && !frame.reading
            && !frame.inUnary
            && !frame.inTwo
            && frame.inBody
            && frame.food != null
            && food == frame.food.source
            && frame.take(frame.unaryPermit)
            && frame.foodCurrent()
            && frame.observeIdentity();
        frame.unaryPermit = null;
        if (!ok) {
            frame.invalid = true;
            return food;
        }

        frame.inUnary = true;
        try {
            return original.get();
        } finally {
            frame.inUnary = false;
            frame.twoPermit = null;
        }
    }

    /**
     * Ninth stage, the counted insert reached inside unary. count must equal the snapshotted
     * count; for example, a stack of 3 must arrive with count 3. unaryDispatches allows this stage
     * once per frame. On success it grants twoPermit to safeInsert for the duration of the vanilla
     * call.
     */
    public static ItemStack unaryDispatch(
        MethodHandles.Lookup lookup,
        Slot slot,
        ItemStack food,
        int count,
        Supplier<ItemStack> original
    ) {
        if (!validOrigin(lookup, Slot.class)) {
            Frame frame = ACTIVE.get();
            return frame == null || !frame.owned() || frame.slot != slot ? original.get() : food;
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || frame.slot != slot) {
            return original.get();
        }

        boolean ok = frame.current()
            && !frame.reading
            && frame.inUnary
            && !frame.inTwo
            && frame.inBody
            && frame.food != null
            && food == frame.food.source
            && count == frame.food.count
            && ++frame.unaryDispatches == 1
            && frame.foodCurrent()
            && frame.observeIdentity();
        if (!ok) {
            frame.invalid = true;
            return food;
        }

        frame.twoPermit = new Permit(frame);
        try {
            return original.get();
        } finally {
            frame.twoPermit = null;
        }
    }

    /**
     * Tenth stage. Slots outside an owned frame are delegated to
     * FoodKnowledgeFurnacePickupRuntime.safeInsert instead of vanilla directly. For the frame's
     * slot it spends twoPermit and marks inTwo, which beforeInsert requires.
     */
    public static ItemStack safeInsert(
        MethodHandles.Lookup lookup,
        Slot slot,
        ItemStack food,
        int count,
        Supplier<ItemStack> original
    ) {
        if (!validOrigin(lookup, Slot.class)) {
            Frame frame = ACTIVE.get();
            return frame == null || !frame.owned() || frame.slot != slot
                ? FoodKnowledgeFurnacePickupRuntime.safeInsert(slot, food, count, original)
                : food;
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || frame.slot != slot) {
            return FoodKnowledgeFurnacePickupRuntime.safeInsert(slot, food, count, original);
        }

        boolean ok = frame.current()
            && !frame.reading
            && frame.inBody
            && frame.inUnary
            && !frame.inTwo
            && frame.food != null
            && food == frame.food.source
            && count == frame.food.count
            && frame.take(frame.twoPermit)
            && frame.foodCurrent()
            && frame.observeIdentity();
        frame.twoPermit = null;
        if (!ok) {
            frame.invalid = true;
            return food;
        }

        frame.inTwo = true;
        try {
            return original.get();
        } finally {
            frame.inTwo = false;
        }
    }

    /**
     * Final gate, given the target stack and the insert limit. For the frame's slot it requires
     * all three insert stages open, the target to be the originally clicked empty stack, and 1 <=
     * limit <= the snapshotted count. With a count of 4, limits 1 to 4 pass, while 0 or 5 poison
     * the frame. It then returns admit(). Other slots go to
     * FoodKnowledgeFurnacePickupRuntime.beforeInsert.
     */
    public static boolean beforeInsert(
        MethodHandles.Lookup lookup,
        Slot slot,
        ItemStack food,
        int count,
        ItemStack target,
        int limit
    ) {
        // A rejected lookup aimed at an owned frame's slot is refused outright.
        if (!validOrigin(lookup, Slot.class)) {
            Frame frame = ACTIVE.get();
            return frame != null && frame.owned() && frame.slot == slot
                ? false
                : FoodKnowledgeFurnacePickupRuntime.beforeInsert(slot, food, count, target, limit);
        }

        Frame frame = ACTIVE.get();
        if (frame == null || !frame.owned() || frame.slot != slot) {
            return FoodKnowledgeFurnacePickupRuntime.beforeInsert(slot, food, count, target, limit);
        }

        if (!frame.current()
            || frame.reading
            || !frame.inTwo
            || !frame.inUnary
            || !frame.inBody
            || frame.food == null
            || food != frame.food.source
            || count != frame.food.count
            || target != frame.clicked
            || !target.isEmpty()
            || limit <= 0
            || limit > frame.food.count) {
            frame.invalid = true;
            return false;
        }

        return frame.admit();
    }

    // Accepts only an original, full-privilege lookup created inside the expected class.
    private static boolean validOrigin(MethodHandles.Lookup lookup, Class<?> owner) {
        // Narrowing a lookup with in() or dropping modes removes ORIGINAL or full privilege, and a
        // cross-module in() sets previousLookupClass, so only an unmodified lookup created in
        // owner passes.
        boolean valid = lookup != null
            && lookup.lookupClass() == owner
            && (lookup.lookupModes() & MethodHandles.Lookup.ORIGINAL) != 0
            && lookup.hasFullPrivilegeAccess()
            && lookup.previousLookupClass() == null;
        // A failed check also poisons any owned frame on this thread, so one bad call ends the
        // whole chain.
        if (!valid) {
            Frame frame = ACTIVE.get();
            if (frame != null && frame.owned()) {
                frame.invalid = true;
            }
        }
        return valid;
    }

    /**
     * Records a stack's component patch by identity: entries are matched by key and by reference
     * of their Optional contents, never by equals. Removals are stored as empty Optionals and must
     * stay removals.
     */
    private static final class ComponentWitness {
        final Map<DataComponentType<?>, Optional<?>> values = new IdentityHashMap<>();

        ComponentWitness(ItemStack stack) {
            for (var entry : ComponentPatchView.entries(stack.getComponentsPatch())) {
                values.put(entry.getKey(), entry.getValue());
            }
        }

        boolean current(ItemStack stack) {
            DataComponentPatch patch = stack.getComponentsPatch();
            // The size test catches dropped entries, which the loop alone would miss because it
            // only visits keys in the new patch; for example, a stored {A, B} against a new {A}
            // fails here.
            if (patch.size() != values.size()) {
                return false;
            }

            for (var entry : ComponentPatchView.entries(patch)) {
                Optional<?> expected = values.get(entry.getKey());
                // A key absent from the record yields null; both presence and the value instance
                // must match.
                if (expected == null
                    || expected.isPresent() != entry.getValue().isPresent()
                    || expected.orElse(null) != entry.getValue().orElse(null)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Capture of the food the bundle is placing, taken once in bundleInsert. source is the live
     * stack, compared by identity, and recipeInput is a copy used only as a template for recipe
     * queries.
     */
    private static final class FoodSnapshot {
        final ItemStack source;
        final ItemStack recipeInput;
        final int count;
        final Object type;
        final ComponentWitness components;

        FoodSnapshot(ItemStack source) {
            this.source = source;
            count = source.getCount();
            type = source.typeHolder();
            components = new ComponentWitness(source);
            recipeInput = source.copy();
        }

        /**
         * True only while the live stack is still that exact object with the same positive count,
         * type holder and component values; a count of 0 recorded at capture never passes.
         */
        boolean current(ItemStack stack) {
            return stack == source
                && count > 0
                && stack.getCount() == count
                && stack.typeHolder() == type
                && components.current(stack);
        }
    }

    /**
     * State for one intercepted click. The Permit fields carry the handoff from stage to stage.
     * The counters limit insert, counted insert and admission to one each. The in* flags mark
     * which nested stage is active, and reading marks windows in which no hook may proceed.
     */
    private static final class Frame {
        /**
         * Captured at construction; current() rejects calls from any other thread.
         */
        final Thread thread = Thread.currentThread();
        final AbstractContainerMenu menu;
        final Slot slot;
        final AbstractFurnaceBlockEntity furnace;
        final ServerLevel level;
        final ServerPlayer player;
        final RecipeType<? extends AbstractCookingRecipe> expected;
        final ItemStack clicked;
        final ItemStack carried;

        Snapshot snapshot;
        FoodSnapshot food;
        Permit eventPermit;
        Permit dispatchPermit;
        Permit stackPermit;
        Permit itemPermit;
        Permit bundlePermit;
        Permit unaryPermit;
        Permit twoPermit;
        int insertions;
        int unaryDispatches;
        /**
         * Set to 1 by a successful admit; any admit seeing a non-zero value fails.
         */
        int debits;
        boolean invalid;
        boolean reading;
        boolean inBody;
        boolean inUnary;
        boolean inTwo;

        Frame(
            AbstractContainerMenu menu,
            Slot slot,
            AbstractFurnaceBlockEntity furnace,
            ServerLevel level,
            ServerPlayer player,
            RecipeType<? extends AbstractCookingRecipe> expected,
            ItemStack clicked,
            ItemStack carried
        ) {
            this.menu = menu;
            this.slot = slot;
            this.furnace = furnace;
            this.level = level;
            this.player = player;
            this.expected = expected;
            this.clicked = clicked;
            this.carried = carried;
        }

        boolean owned() {
            return snapshot != null;
        }

        /**
         * Usable only while unpoisoned, still the active frame on its own thread, and snapshotted;
         * a nested frame replacing it in ACTIVE makes this false.
         */
        boolean current() {
            return !invalid && ACTIVE.get() == this && Thread.currentThread() == thread && owned();
        }

        /**
         * Common match for the click stages: the exact carried stack, slot and player, a SECONDARY
         * action, and no read in progress.
         */
        boolean same(ItemStack stack, Slot candidate, ClickAction action, Player candidatePlayer) {
            return current()
                && !reading
                && stack == carried
                && candidate == slot
                && action == ClickAction.SECONDARY
                && candidatePlayer == player;
        }

        /**
         * Spends a permit exactly once; a null permit, one from another frame, or one already used
         * is rejected without side effects.
         */
        boolean take(Permit permit) {
            if (!current() || reading || permit == null || permit.owner != this || permit.used) {
                return false;
            }
            permit.used = true;
            return true;
        }

        /**
         * Run as the click ends; poisons the frame and clears every permit and flag, so a
         * reference held elsewhere cannot reuse it.
         */
        void retire() {
            invalid = true;
            twoPermit = null;
            unaryPermit = null;
            bundlePermit = null;
            itemPermit = null;
            stackPermit = null;
            dispatchPermit = null;
            eventPermit = null;
            reading = false;
            inTwo = false;
            inUnary = false;
            inBody = false;
        }

        /**
         * Checks the food snapshot under reading and calls current() again afterwards, since the
         * reads may have replaced or poisoned the frame.
         */
        boolean foodCurrent() {
            if (!current() || reading || food == null) {
                return false;
            }
            reading = true;
            try {
                return food.current(food.source) && current();
            } finally {
                reading = false;
            }
        }

        /**
         * Wraps identityCurrent with reading raised; it will not nest, so a check started during
         * another read returns false.
         */
        boolean observeIdentity() {
            if (!current() || reading) {
                return false;
            }
            reading = true;
            try {
                return identityCurrent();
            } finally {
                reading = false;
            }
        }

        /**
         * Compares the live world with the snapshot, mostly by identity. Connection, menu, tick,
         * inventory and selected slot must match. The bundle must still be carried at count 1 and
         * the input stack empty, with types and components unchanged. The same block entity must
         * be loaded at its position with the same furnace or smoker state, and recipe cache, type
         * and manager must be the same objects. A single tick passing fails the check.
         */
        boolean identityCurrent() {
            Snapshot values = snapshot;
            if (!current()
                || !level.getServer().isSameThread()
                || values.connection == null
                || player.connection != values.connection
                || values.connection.player != player
                || player.hasDisconnected()
                || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || player.level() != level
                || player.containerMenu != menu
                || player.tickCount != values.tick
                || player.isRemoved()
                || !player.isAlive()
                || player.isSpectator()
                || player.getAbilities().instabuild != values.creative
                || player.hasInfiniteMaterials() != values.infinite
                || player.getInventory() != values.inventory
                || values.inventory.player != player
                || values.inventory.getSelectedSlot() != values.selected
                || menu.getSlot(0) != slot
                || slot.getClass() != Slot.class
                || slot.container != furnace
                || slot.getContainerSlot() != 0
                || menu.getCarried() != carried
                || slot.getItem() != clicked
                || carried.getCount() != values.carriedCount
                || values.carriedCount != 1
                || clicked.getCount() != values.inputCount
                || values.inputCount != 0
                || !clicked.isEmpty()
                || carried.typeHolder() != values.carriedType
                || clicked.typeHolder() != values.inputType
                || carried.get(DataComponents.BUNDLE_CONTENTS) != values.contents
                || values.contents == null
                || furnace.getLevel() != level
                || furnace.isRemoved()
                || furnace.getBlockState() != values.state
                || !level.isLoaded(furnace.getBlockPos())
                || level.getBlockEntity(furnace.getBlockPos()) != furnace
                || level.getBlockState(furnace.getBlockPos()) != values.state
                || (expected == RecipeType.SMELTING
                ? !values.state.is(Blocks.FURNACE)
                : !values.state.is(Blocks.SMOKER))
                || !(furnace instanceof FoodKnowledgeFurnaceCacheAccessor accessor)
                || values.cache == null
                || accessor.dtcSurvival$knowledgeQuickCheck() != values.cache
                || accessor.dtcSurvival$knowledgeRecipeType() != values.beType
                || values.beType != expected
                || level.recipeAccess() != values.manager
                || !values.carriedComponents.current(carried)
                || !values.inputComponents.current(clicked)) {
                return false;
            }
            return current();
        }

        /**
         * Ties admission to the knowledge catalog as it stood at the click: readiness and
         * generation must both be unchanged.
         */
        boolean catalogCurrent() {
            return current()
                && KnowledgeRecipeGateManager.catalogReady() == snapshot.ready
                && KnowledgeRecipeGateManager.generation() == snapshot.generation;
        }

        /**
         * Uses the furnace's cached recipe check with a fresh copy of the food each call, so the
         * query never sees or alters the stored template.
         */
        RecipeHolder<? extends AbstractCookingRecipe> query() {
            return snapshot.cache.getRecipeFor(new SingleRecipeInput(food.recipeInput.copy()), level).orElse(null);
        }

        /**
         * Exact class test: only plain SmeltingRecipe or SmokingRecipe, whichever matches the
         * frame's type, counts as native.
         */
        boolean nativeRecipe(RecipeHolder<? extends AbstractCookingRecipe> holder) {
            return expected == RecipeType.SMELTING
                ? holder.value().getClass() == SmeltingRecipe.class
                : holder.value().getClass() == SmokingRecipe.class;
        }

        /**
         * Decides whether the food may enter the slot. Admission fails when the food's recipe
         * requires a special book. It also fails when a native recipe meets an unready catalog, a
         * wrong recipe type, or a knowledge gate the snapshotted data does not satisfy. Food with
         * no recipe, or with a non-native recipe needing no book, is admitted. Every outcome
         * except true leaves the frame invalid.
         */
        boolean admit() {
            if (!current()
                || reading
                || debits != 0
                || food == null
                || !observeIdentity()
                || !foodCurrent()) {
                invalid = true;
                return false;
            }

            // reading stays set for the whole decision, so any hook fired by recipe, gate or
            // block-state reads is rejected.
            reading = true;
            boolean done = false;
            try {
                if (!identityCurrent() || !food.current(food.source) || !catalogCurrent()) {
                    return false;
                }

                // The query sits between full re-checks, so its result is only used while the
                // state it was computed for still holds.
                RecipeHolder<? extends AbstractCookingRecipe> before = query();
                if (!identityCurrent()
                    || !food.current(food.source)
                    || !catalogCurrent()
                    || (before != null
                    && SpecialBookRecipeAccess.required(before.id().identifier()) != null)) {
                    return false;
                }

                boolean knownNative = before != null && nativeRecipe(before);
                // A native recipe without a gate passes the next test. With a gate,
                // KnowledgeCraftingGuard must allow the snapshotted knowledge data, or empty data
                // when the player had none.
                KnowledgeRecipeGate beforeGate = knownNative
                    ? KnowledgeRecipeGateManager.gate(before.id().identifier()).orElse(null)
                    : null;
                if (knownNative
                    && (!snapshot.ready
                    || before.value().getType() != expected
                    || beforeGate != null
                    && !KnowledgeCraftingGuard.evaluate(snapshot.evaluation, beforeGate).allowed())) {
                    return false;
                }

                // Re-queries and compares by identity to rule out a different result. It then
                // checks everything on both sides of menu.stillValid: recipe still registered
                // under its id, gate unchanged, knowledge attachment the same object as at the
                // click.
                if (query() != before
                    || !identityCurrent()
                    || !food.current(food.source)
                    || !catalogCurrent()
                    || (before != null && snapshot.manager.byKey(before.id()).orElse(null) != before)
                    || (knownNative
                    && KnowledgeRecipeGateManager.gate(before.id().identifier()).orElse(null) != beforeGate)
                    || (knownNative
                    && beforeGate != null
                    && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) != snapshot.data)
                    || !menu.stillValid(player)
                    || !identityCurrent()
                    || !food.current(food.source)
                    || !catalogCurrent()
                    || (before != null && snapshot.manager.byKey(before.id()).orElse(null) != before)
                    || (knownNative
                    && KnowledgeRecipeGateManager.gate(before.id().identifier()).orElse(null) != beforeGate)
                    || (knownNative
                    && beforeGate != null
                    && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) != snapshot.data)
                    || !identityCurrent()
                    || !food.current(food.source)
                    || !current()) {
                    return false;
                }

                // debits is set only here, so a second beforeInsert in the same frame fails the
                // debits test.
                debits = 1;
                done = true;
                return true;
            } finally {
                reading = false;
                // Any early return leaves done false and poisons the frame.
                if (!done) {
                    invalid = true;
                }
            }
        }
    }

    // Single-use token handed from one hook stage to the next within the same frame.
    private static final class Permit {
        final Frame owner;
        /**
         * Set by Frame.take; a used permit is never accepted again.
         */
        boolean used;

        private Permit(Frame owner) {
            this.owner = owner;
        }
    }

    /**
     * Values captured once in override for later checks; most are compared by reference, so an
     * equal but replaced object still counts as a change.
     */
    private static final class Snapshot {
        final BundleItem bundle;
        final BundleContents contents;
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

        Snapshot(Frame frame, BundleItem bundle) {
            this.bundle = bundle;
            contents = frame.carried.get(DataComponents.BUNDLE_CONTENTS);
            inventory = frame.player.getInventory();
            connection = frame.player.connection;
            tick = frame.player.tickCount;
            selected = inventory.getSelectedSlot();
            creative = frame.player.getAbilities().instabuild;
            infinite = frame.player.hasInfiniteMaterials();
            carriedCount = frame.carried.getCount();
            inputCount = frame.clicked.getCount();
            carriedType = frame.carried.typeHolder();
            inputType = frame.clicked.typeHolder();
            carriedComponents = new ComponentWitness(frame.carried);
            inputComponents = new ComponentWitness(frame.clicked);
            state = frame.furnace.getBlockState();
            manager = frame.level.recipeAccess();
            // When the furnace lacks the cache accessor, cache and beType stay null,
            // identityCurrent then always fails, and no permit is ever issued.
            FoodKnowledgeFurnaceCacheAccessor accessor = frame.furnace instanceof FoodKnowledgeFurnaceCacheAccessor typed
                ? typed
                : null;
            cache = accessor == null ? null : accessor.dtcSurvival$knowledgeQuickCheck();
            beType = accessor == null ? null : accessor.dtcSurvival$knowledgeRecipeType();
            ready = KnowledgeRecipeGateManager.catalogReady();
            generation = KnowledgeRecipeGateManager.generation();
            data = frame.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
            // With no knowledge attachment, evaluation uses KnowledgeData.empty() while data stays
            // null, so admit can notice an attachment appearing after the click.
            evaluation = data == null ? KnowledgeData.empty() : data;
        }
    }
}
