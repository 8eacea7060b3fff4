/*
 * Opens a per-player combat window when a player who has learned the city combat armor mobility
 * effect takes real damage, and prices armor sprint weight from that window. enter is called
 * around a damage step with a marker that runs the wrapped work. It captures the book frame,
 * special-books attachment, equipment generation and top damage container, runs the marker, and
 * opens a window only if all of these are unchanged afterwards. quote returns a sprint weight
 * computed without medium and heavy base armor, but only while the window, frame, armor pieces and
 * generation still match. Lifecycle events and a per-tick check drop stale windows from the
 * shared, bounded STATE.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.armor.ArmorComputation;
import com.ixnovik.survival.equipment.EquipmentProfileManager;
import com.ixnovik.survival.mixin.LivingDamageContainerAccessor;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.Stack;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

/** Bounded server-owned combat window for the exact current-book armor sprint frontier. */
public final class CityCombatSprint {
    /**
     * Shared across all players and holds at most 4096 windows; once full, windows for players not
     * already stored are refused.
     */
    private static final CityCombatState STATE = new CityCombatState(4_096);
    /**
     * Non-null while enter runs on this thread; a nested enter sets the flag, which stops the
     * outer call from opening a window.
     */
    private static final ThreadLocal<boolean[]> ENTERING = new ThreadLocal<>();
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private CityCombatSprint() {
    }

    public static void install(IEventBus bus) {
        // Registered at highest priority and also receives canceled events, so the window is
        // dropped on any death event, even one that is later canceled.
        bus.addListener(EventPriority.HIGHEST, true,
                (LivingDeathEvent event) -> STATE.remove(event.getEntity()));
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> STATE.remove(event.getEntity()));
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> STATE.remove(event.getEntity()));
        // Both the old and new player objects are removed, since entries are keyed by identity.
        bus.addListener((PlayerEvent.Clone clone) -> {
            STATE.remove(clone.getOriginal());
            STATE.remove(clone.getEntity());
        });
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Drops the window when no book frame is available; otherwise current revalidates it
            // and evicts it on any mismatch or expiry.
            if (ThemedBookContext.capture(player) == null) STATE.remove(player); else current(player);
        });
        bus.addListener((ServerStoppedEvent event) -> STATE.clear());
    }

    public static void enter(
            CombatTracker tracker,
            LivingEntity entity,
            DamageSource source,
            float amount,
            Runnable marker) {
        // Reentrant call: run only the marker and flag the outer call so it opens no window.
        boolean[] entering = ENTERING.get();
        if (entering != null) {
            entering[0] = true;
            marker.run();
            return;
        }
        entering = new boolean[]{false};
        ENTERING.set(entering);
        try {
            ServerPlayer player = entity instanceof ServerPlayer value ? value : null;
            ThemedBookContext.Frame frame = null;
            Object books = null;
            long generation = -1L;
            DamageContainer container = null;
            boolean armed = false;
            // A failure while gathering state disarms the window, but the marker below still runs.
            try {
                frame = player == null ? null : ThemedBookContext.capture(player);
                books = player == null ? null : player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get());
                generation = EquipmentProfileManager.generation();
                container = player == null ? null : damageContainer(player, tracker, source, amount);
                armed = frame != null && container != null
                        && frame.learned(SpecialBookEffectKind.CITY_COMBAT_ARMOR_MOBILITY);
            } catch (LinkageError | RuntimeException ignored) {
                armed = false;
            }
            // The marker runs exactly once per call, armed or not.
            marker.run();
            try {
                // After the marker, the same damage container must still be on top, and the frame,
                // generation and book attachment must be unchanged. Nested entry is checked both
                // before and after these calls.
                if (!armed || entering[0]
                        || damageContainer(player, tracker, source, amount) != container
                        || !frame.current()
                        || generation != EquipmentProfileManager.generation()
                        || player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get()) != books
                        || entering[0]) return;
                STATE.enter(player, player.level(), player.connection, books,
                        generation, player.level().getGameTime());
            } catch (LinkageError | RuntimeException ignored) {
            }
        } finally {
            // Always cleared, so the next damage on this thread starts a fresh outer call.
            ENTERING.remove();
        }
    }

    private static DamageContainer damageContainer(
            ServerPlayer player,
            CombatTracker tracker,
            DamageSource source,
            float amount) {
        // Rejects trackers belonging to another entity and non-finite or non-positive amounts.
        if (player.getCombatTracker() != tracker
                || !Float.isFinite(amount)
                || amount <= 0.0F) return null;
        Stack<DamageContainer> stack = ((LivingDamageContainerAccessor) player).dtc$damageContainers();
        if (stack.isEmpty()) return null;
        DamageContainer top = stack.peek();
        // Matches only a plain DamageContainer, not a subclass, whose source is the same object
        // and whose new damage equals amount bit for bit.
        return top.getClass() == DamageContainer.class
                && top.getSource() == source
                && Float.floatToIntBits(top.getNewDamage())
                == Float.floatToIntBits(amount) ? top : null;
    }

    /**
     * Revalidates the window against the live level, connection, book attachment, generation and
     * game time, evicting it on any mismatch.
     */
    private static CityCombatState.Entry current(ServerPlayer player) {
        return STATE.current(player, player.level(), player.connection,
                player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get()),
                EquipmentProfileManager.generation(), player.level().getGameTime());
    }

    /**
     * Returns null unless a fresh armor computation equals the caller's value and medium is finite
     * and between 0 and the full weight. A first quote at the full weight is taken before
     * recomputing and must still be current afterwards, so any change during the calculation voids
     * the result. The returned quote carries medium; for example, full weight 12 and medium 7
     * yield a quote of 7.
     */
    public static Quote quote(ServerPlayer player, ArmorProtection current) {
        ThemedBookContext.Frame frame = ThemedBookContext.capture(player);
        CityCombatState.Entry window = current(player);
        if (frame == null || window == null
                || !frame.learned(SpecialBookEffectKind.CITY_COMBAT_ARMOR_MOBILITY)) return null;
        Quote first = new Quote(player, frame, window, current.weight());
        ArmorProtection complete = ArmorComputation.calculate(player);
        float medium = ArmorComputation.sprintWeightWithoutMediumHeavyBase(player);
        if (!complete.equals(current)
                || !Float.isFinite(medium)
                || medium < 0.0F
                || medium > complete.weight()
                || !first.current()) return null;
        Quote second = new Quote(player, frame, window, medium);
        return first.current() && second.current() ? second : null;
    }

    /** Immutable exact artifact, window, supplemental-component, and generation observation. */
    public static final class Quote {
        private final ServerPlayer player;
        private final ThemedBookContext.Frame frame;
        private final CityCombatState.Entry entry;
        /**
         * Live stack references plus content copies, so both replaced stacks and stacks changed in
         * place are detected.
         */
        private final ItemStack[] equipped = new ItemStack[SLOTS.length];
        private final ItemStack[] copies = new ItemStack[SLOTS.length];
        private final Object supplemental;
        private final long generation;
        private final float weight;

        private Quote(
                ServerPlayer player,
                ThemedBookContext.Frame frame,
                CityCombatState.Entry entry,
                float weight) {
            this.player = player;
            this.frame = frame;
            this.entry = entry;
            this.weight = weight;
            // Compared by reference later; a different supplemental attachment object invalidates
            // the quote.
            supplemental = player.getExistingDataOrNull(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
            generation = EquipmentProfileManager.generation();
            for (int i = 0; i < SLOTS.length; i++) {
                equipped[i] = player.getItemBySlot(SLOTS[i]);
                copies[i] = equipped[i].copy();
            }
        }

        /**
         * The window is checked both before and after the per-slot loop, so a change during the
         * check is caught.
         */
        public boolean current() {
            if (!frame.current() || !STATE.same(entry)
                    || CityCombatSprint.current(player) != entry
                    || generation != EquipmentProfileManager.generation()
                    || player.getExistingDataOrNull(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get()) != supplemental) {
                return false;
            }
            for (int i = 0; i < SLOTS.length; i++) {
                if (player.getItemBySlot(SLOTS[i]) != equipped[i]
                        || !ItemStack.matches(equipped[i], copies[i])) return false;
            }
            return frame.current() && STATE.same(entry) && CityCombatSprint.current(player) == entry;
        }

        public float weight() {
            return weight;
        }
    }
}
