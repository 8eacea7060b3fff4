/*
 * Decides whether an item placed on a campfire may cook by a campfire cooking recipe, refusing
 * gated recipes unless the placing player's knowledge allows them and nothing changed during the
 * placement. place opens a per-thread Frame for the campfire, captures a Snapshot of player, held
 * item, menu, slots, timers and gate catalog, then runs the supplied placement. While it runs,
 * select filters the recipe lookup and records what it chose, and mayCommit then decides whether
 * the placement may be kept. Called outside place, select drops every found recipe and mayCommit
 * refuses. A second selection, a second commit check or a nested placement on the same campfire
 * marks the frame invalid.
 */
package com.ixnovik.survival.cooking;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Static-only; all state lives in ACTIVE and the Frame objects it maps.
 */
public final class FoodKnowledgeCampfireRuntime {
    // Placement frames currently in progress on this thread, keyed by campfire identity.
    private static final ThreadLocal<IdentityHashMap<CampfireBlockEntity, Frame>> ACTIVE = new ThreadLocal<>();

    private FoodKnowledgeCampfireRuntime() {
    }

    public static boolean place(
            CampfireBlockEntity campfire,
            int[] cookingProgress,
            int[] cookingTime,
            ServerLevel level,
            @Nullable LivingEntity entity,
            ItemStack input,
            BooleanSupplier invoke) {
        // The map is created lazily per thread and removed again at the end once empty, so an idle
        // thread holds no entry.
        IdentityHashMap<CampfireBlockEntity, Frame> active = ACTIVE.get();
        if (active == null) {
            active = new IdentityHashMap<>();
            ACTIVE.set(active);
        }
        // A nested placement on the same campfire invalidates both the outer and the new frame.
        Frame parent = active.get(campfire);
        if (parent != null) parent.invalid = true;
        Frame frame = new Frame(campfire, cookingProgress, cookingTime, level, entity, input);
        // A nested frame starts invalid, so neither the outer nor the inner placement can pass
        // select or mayCommit.
        frame.invalid = parent != null;
        active.put(campfire, frame);
        try {
            // The snapshot is built inside the try, so the map is restored even if capturing it
            // throws.
            frame.snapshot = new Snapshot(frame);
            return invoke.getAsBoolean();
        } finally {
            // After a nested call the already-invalidated outer frame is put back; otherwise the
            // entry is removed only if it still maps to this frame.
            if (parent == null) active.remove(campfire, frame); else active.put(campfire, parent);
            if (active.isEmpty()) ACTIVE.remove();
        }
    }

    public static Optional<RecipeHolder<CampfireCookingRecipe>> select(
            CampfireBlockEntity campfire,
            RecipeManager manager,
            RecipeType<?> type,
            RecipeInput recipeInput,
            Level level,
            Supplier<Optional<RecipeHolder<CampfireCookingRecipe>>> invoke) {
        Frame frame = frame(campfire);
        if (frame != null) {
            // Counts lookups within one placement; a second lookup makes selections 2, which fails
            // every later selectionCurrent and mayCommit check.
            frame.selections++;
            if (frame.selections != 1) frame.invalid = true;
        }
        Optional<RecipeHolder<CampfireCookingRecipe>> selected = invoke.get();
        // An empty lookup passes through unchanged, with or without a frame.
        if (selected.isEmpty()) return selected;
        if (frame == null || !frame.selectionCurrent() || !frame.catalogCurrent()) return Optional.empty();
        RecipeHolder<CampfireCookingRecipe> holder = selected.orElseThrow();
        // The holder is recorded even for ungated recipes, because mayCommit's unrestrictedCurrent
        // checks it later.
        frame.holder = holder;
        Optional<KnowledgeRecipeGate> loaded = KnowledgeRecipeGateManager.gate(holder.id().identifier());
        // A recipe with no gate is returned as found; only gated recipes go through the knowledge
        // checks below.
        if (loaded.isEmpty()) return selected;
        frame.protectedRecipe = true;
        Snapshot snapshot = frame.snapshot;
        // A gated lookup must use the snapshot's recipe manager, the campfire cooking type, the
        // frame's level and a single input wrapping the very ItemStack instance being placed, with
        // state unchanged and exactly one selection.
        if (manager != snapshot.manager
                || type != RecipeType.CAMPFIRE_COOKING
                || level != frame.level
                || !(recipeInput instanceof SingleRecipeInput single)
                || single.item() != frame.input
                || !frame.before()
                || frame.selections != 1) return Optional.empty();
        frame.holder = holder;
        frame.gate = loaded.orElseThrow();
        // The player's knowledge attachment must be the same object captured in the snapshot;
        // replacing it since then rejects the recipe.
        if (!frame.recipeCurrent()
                || snapshot.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) != snapshot.initialKnowledge) return Optional.empty();
        // A player with no knowledge attachment is evaluated against empty knowledge.
        frame.knowledge = snapshot.initialKnowledge == null ? KnowledgeData.empty() : snapshot.initialKnowledge;
        // before() and knowledgeCurrent() run again after the guard evaluation, so any change made
        // while evaluating rejects the recipe.
        if (!KnowledgeCraftingGuard.evaluate(frame.knowledge, frame.gate).allowed()
                || !frame.before()
                || !frame.knowledgeCurrent()) return Optional.empty();
        // admitted is the flag mayCommit requires before a gated recipe may be kept.
        frame.admitted = true;
        return selected;
    }

    public static boolean mayCommit(CampfireBlockEntity campfire, ServerLevel level, @Nullable LivingEntity entity, ItemStack input) {
        Frame frame = frame(campfire);
        if (frame == null) return false;
        frame.commitChecks++;
        // Exactly one commit check per frame, and the level, entity and input must be the same
        // instances given to place; failure invalidates the frame so it stays refused.
        if (frame.commitChecks != 1
                || !frame.selectionCurrent()
                || frame.level != level
                || frame.source != entity
                || frame.input != input) {
            frame.invalid = true;
            return false;
        }
        // An ungated recipe needs no player checks, only that the selection, catalog and recipe
        // are unchanged; if select never found a recipe, holder is null and this returns false.
        if (!frame.protectedRecipe) return frame.unrestrictedCurrent();
        // A gated recipe needs select's admission plus unchanged campfire state and knowledge at
        // commit time.
        if (!frame.admitted || !frame.before() || !frame.knowledgeCurrent()) {
            frame.invalid = true;
            return false;
        }
        return true;
    }

    @Nullable
    private static Frame frame(CampfireBlockEntity campfire) {
        IdentityHashMap<CampfireBlockEntity, Frame> active = ACTIVE.get();
        return active == null ? null : active.get(campfire);
    }

    /**
     * Player-related fields are null, -1 or false when the source is not a ServerPlayer;
     * ownerCurrent requires a player, so gated recipes are always refused for such placements.
     */
    private static final class Snapshot {
        final ServerPlayer player;
        final ServerGamePacketListenerImpl connection;
        final AbstractContainerMenu menu;
        final int menuId, slot, tick;
        final InteractionHand hand;
        final ItemStack inputCopy;
        final NonNullList<ItemStack> items;
        final ItemStack[] references, copies;
        final int[] oldProgress, oldTimes;
        final RecipeManager manager;
        final BlockState state;
        final boolean creative, infinite, catalogReady;
        final long generation;
        final KnowledgeData initialKnowledge;

        Snapshot(Frame frame) {
            player = frame.source instanceof ServerPlayer value ? value : null;
            connection = player == null ? null : player.connection;
            menu = player == null ? null : player.containerMenu;
            menuId = menu == null ? -1 : menu.containerId;
            slot = player == null ? -1 : player.getInventory().getSelectedSlot();
            tick = player == null ? -1 : player.tickCount;
            // Records which hand holds the exact input instance; if neither does, hand is null and
            // ownerCurrent fails.
            hand = player == null ? null : player.getMainHandItem() == frame.input
                    ? InteractionHand.MAIN_HAND
                    : player.getOffhandItem() == frame.input ? InteractionHand.OFF_HAND : null;
            creative = player != null && player.getAbilities().instabuild;
            infinite = player != null && player.hasInfiniteMaterials();
            catalogReady = KnowledgeRecipeGateManager.catalogReady();
            generation = KnowledgeRecipeGateManager.generation();
            initialKnowledge = player == null ? null : player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get());
            manager = frame.level.getServer().getRecipeManager();
            state = frame.campfire.getBlockState();
            inputCopy = frame.input.copy();
            // Keeps the slot list itself, its stacks by reference and deep copies, so before()
            // detects a swapped list, swapped stacks and in-place edits.
            items = frame.campfire.getItems();
            references = items.toArray(ItemStack[]::new);
            copies = Arrays.stream(references).map(ItemStack::copy).toArray(ItemStack[]::new);
            // Timers are cloned because the caller's arrays are compared against these values
            // later.
            oldProgress = frame.progress.clone();
            oldTimes = frame.times.clone();
        }
    }

    private static final class Frame {
        final CampfireBlockEntity campfire;
        final ServerLevel level;
        final LivingEntity source;
        final ItemStack input;
        final int[] progress, times;
        /**
         * Set right after construction in place and read by every check, each of which tests it
         * for null.
         */
        Snapshot snapshot;
        RecipeHolder<CampfireCookingRecipe> holder;
        KnowledgeRecipeGate gate;
        KnowledgeData knowledge;
        int selections, commitChecks;
        boolean invalid, protectedRecipe, admitted;

        Frame(CampfireBlockEntity campfire, int[] progress, int[] times, ServerLevel level,
              @Nullable LivingEntity source, ItemStack input) {
            this.campfire = campfire;
            this.progress = progress;
            this.times = times;
            this.level = level;
            this.source = source;
            this.input = input;
        }

        boolean selectionCurrent() {
            // Requires that the map entry for this campfire is still this frame, which fails once
            // a nested place has replaced it.
            return !invalid && snapshot != null && frame(campfire) == this && selections == 1;
        }

        boolean catalogCurrent() {
            Snapshot value = snapshot;
            // The catalog must be ready both at snapshot time and now, with the same generation; a
            // generation captured as 5 and now 6 fails.
            return value != null
                    && value.catalogReady
                    && KnowledgeRecipeGateManager.catalogReady()
                    && KnowledgeRecipeGateManager.generation() == value.generation;
        }

        // Player, held item, campfire and recipe manager are all still the ones captured in the snapshot.
        boolean ownerCurrent() {
            Snapshot value = snapshot;
            // Every link between player, connection, menu, held item, campfire block and recipe
            // manager is compared by identity with the snapshot, and the call must be on the
            // server thread.
            return !invalid && value != null && frame(campfire) == this
                    && level.getServer().isSameThread()
                    && value.player != null
                    && value.connection != null
                    && value.connection.player == value.player
                    && value.player.connection == value.connection
                    && value.player.level() == level
                    && value.player.tickCount == value.tick
                    && level.getServer().getPlayerList().getPlayer(value.player.getUUID()) == value.player
                    && value.player.isAlive()
                    && !value.player.isRemoved()
                    && !value.player.hasDisconnected()
                    && !value.player.isSpectator()
                    && value.player.containerMenu == value.menu
                    && value.menu != null
                    && value.menu.containerId == value.menuId
                    && value.player.getInventory().getSelectedSlot() == value.slot
                    && value.hand != null
                    && value.player.getItemInHand(value.hand) == input
                    && value.player.getAbilities().instabuild == value.creative
                    && value.player.hasInfiniteMaterials() == value.infinite
                    && campfire.getClass() == CampfireBlockEntity.class
                    && campfire.getLevel() == level
                    && !campfire.isRemoved()
                    && level.isLoaded(campfire.getBlockPos())
                    && level.getBlockEntity(campfire.getBlockPos()) == campfire
                    && campfire.getBlockState() == value.state
                    && level.getBlockState(campfire.getBlockPos()) == value.state
                    && (value.state.is(Blocks.CAMPFIRE) || value.state.is(Blocks.SOUL_CAMPFIRE))
                    && campfire.getItems() == value.items
                    && level.getServer().getRecipeManager() == value.manager;
        }

        // The campfire slots, timers and input are unchanged since the snapshot was taken.
        boolean before() {
            Snapshot value = snapshot;
            // Requires a non-empty input at snapshot time and exactly four slots and timers; e.g.
            // an input stack whose count changed since the snapshot fails ItemStack.matches.
            if (!ownerCurrent()
                    || value.inputCopy.isEmpty()
                    || progress.length != 4
                    || times.length != 4
                    || value.items.size() != 4
                    || value.references.length != 4
                    || value.copies.length != 4
                    || !ItemStack.matches(input, value.inputCopy)
                    || !Arrays.equals(progress, value.oldProgress)
                    || !Arrays.equals(times, value.oldTimes)) return false;
            for (int i = 0; i < 4; i++) {
                // Each slot must still hold the same stack object with contents matching its copy.
                if (value.items.get(i) != value.references[i] || !ItemStack.matches(value.items.get(i), value.copies[i])) return false;
            }
            // ownerCurrent is repeated after the slot comparisons, so owner state is checked at
            // the end as well as the start.
            return ownerCurrent();
        }

        boolean recipeCurrent() {
            Snapshot value = snapshot;
            // Rejects recipe subclasses by exact class, and requires the manager and the gate
            // catalog to still map the id to these same holder and gate objects.
            return value != null
                    && holder != null
                    && holder.value().getClass() == CampfireCookingRecipe.class
                    && holder.value().getType() == RecipeType.CAMPFIRE_COOKING
                    && value.manager.byKey(holder.id()).orElse(null) == holder
                    && gate != null
                    && gate.recipeId().equals(holder.id().identifier())
                    && KnowledgeRecipeGateManager.gate(holder.id().identifier()).orElse(null) == gate;
        }

        boolean unrestrictedCurrent() {
            Snapshot value = snapshot;
            // Confirms the recipe is still registered and still has no gate, checking selection
            // and catalog both before and after those lookups.
            return value != null
                    && selectionCurrent()
                    && catalogCurrent()
                    && holder != null
                    && level.getServer().getRecipeManager() == value.manager
                    && value.manager.byKey(holder.id()).orElse(null) == holder
                    && KnowledgeRecipeGateManager.gate(holder.id().identifier()).isEmpty()
                    && catalogCurrent()
                    && selectionCurrent();
        }

        boolean knowledgeCurrent() {
            Snapshot value = snapshot;
            // Re-evaluates the guard against the knowledge select used and requires the player's
            // attachment to be unchanged, ending with ownerCurrent.
            return value != null
                    && catalogCurrent()
                    && recipeCurrent()
                    && knowledge != null
                    && KnowledgeCraftingGuard.evaluate(knowledge, gate).allowed()
                    && value.player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == value.initialKnowledge
                    && ownerCurrent();
        }
    }
}
