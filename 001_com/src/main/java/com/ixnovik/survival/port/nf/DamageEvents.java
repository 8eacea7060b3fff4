/*
 * Keeps a stack of DamageContainers for each living entity, so damage applied while another damage
 * is still being processed gets its own container on top. It fires the three damage events against
 * those containers. The map and the stack primitives share the class monitor through synchronized;
 * the fire helpers other than reachedActuallyHurt are not synchronized. healthDamage,
 * reachedActuallyHurt and shieldBlocked act on whatever container is on top. They therefore assume
 * the caller pushed the container for the damage currently being applied and has not yet popped
 * it.
 */
package com.ixnovik.survival.port.nf;

import de.ixvenia.dtccore.port201.event.SharedDamageEvents;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Driver for the {@link LivingIncomingDamageEvent} / {@link LivingDamageEvent.Pre} /
 * {@link LivingDamageEvent.Post} fires and the per-living-entity {@link DamageContainer} stack.
 *
 * <p>Call order:
 * <ol>
 *   <li>{@link #push} - fresh container</li>
 *   <li>{@link #fireIncoming} - cancel/veto; true ⇒ abort damage</li>
 *   <li>{@link #firePre} - listeners may mutate the damage</li>
 *   <li>{@link #healthDamage} - records the applied value and marks the container actually hurt</li>
 *   <li>{@link #firePost} - idempotent; runs only once per container</li>
 *   <li>{@link #pop} - removes the container (and anything above it) from the stack</li>
 * </ol>
 */
public final class DamageEvents {
    /**
     * Weak keys let an entity's entry be dropped once the entity is otherwise unreachable, even if
     * pop was never called.
     */
    private static final Map<LivingEntity, ArrayDeque<DamageContainer>> STACKS =
        new WeakHashMap<>();

    private static boolean registered;

    private DamageEvents() {}

    /** Claims the shared damage pipeline and registers the shield hook once. */
    public static synchronized void init() {
        // Repeated calls return here, so the pipeline is claimed and the shield listener added at
        // most once.
        if (registered) return;
        registered = true;
        SharedDamageEvents.claimPipeline("b7_survival");
        // LOWEST priority with receiveCancelled true means this sees the blocked amount after all
        // other listeners, including ones that cancel.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ShieldBlockEvent.class,
                DamageEvents::shieldBlocked);
    }

    /** Records the blocked damage on the top container of the defending entity when its source
     *  matches the event's. Runs at lowest priority and also receives canceled events; a canceled
     *  block records zero. A missing or mismatching container is a silent no-op. */
    private static void shieldBlocked(ShieldBlockEvent event) {
        DamageContainer container = peek(event.getEntity());
        // The source is compared by reference, so an equal but distinct DamageSource instance does
        // not match.
        if (container == null || container.getSource() != event.getDamageSource()) return;
        container.setBlockedDamage(event.isCanceled() ? 0f : event.getBlockedDamage());
    }

    // ---------------------------------------------------------------
    // Stack primitives
    // ---------------------------------------------------------------

    public static synchronized DamageContainer push(LivingEntity entity, DamageSource source, float damage) {
        DamageContainer container = new DamageContainer(entity, source, damage);
        // ArrayDeque.push inserts at the head, so peek and pop always see the newest container.
        STACKS.computeIfAbsent(entity, e -> new ArrayDeque<>()).push(container);
        return container;
    }

    public static synchronized DamageContainer peek(LivingEntity entity) {
        ArrayDeque<DamageContainer> stack = STACKS.get(entity);
        return stack == null ? null : stack.peek();
    }

    public static synchronized boolean isTop(LivingEntity entity, DamageContainer container) {
        return container != null && peek(entity) == container;
    }

    /** Snapshot of the current stack in insertion order. */
    public static synchronized Stack<DamageContainer> stack(LivingEntity entity) {
        Stack<DamageContainer> out = new Stack<>();
        ArrayDeque<DamageContainer> stack = STACKS.get(entity);
        if (stack != null) {
            // Walk bottom→top so index 0 is the oldest and the snapshot's top matches peek().
            Iterator<DamageContainer> it = stack.descendingIterator();
            while (it.hasNext()) out.push(it.next());
        }
        return out;
    }

    public static synchronized void pop(LivingEntity entity, DamageContainer container) {
        ArrayDeque<DamageContainer> stack = STACKS.get(entity);
        // An unknown container returns early, so a second pop of the same container cannot drain
        // others. Example: with A at the bottom, then B, then C on top, pop(B) removes C and B and
        // leaves A.
        if (stack == null || container == null || !stack.contains(container)) return;
        while (!stack.isEmpty() && stack.pop() != container) {
            // drain anything above the target
        }
        // Dropping the emptied deque makes peek return null for this entity again.
        if (stack.isEmpty()) STACKS.remove(entity);
    }

    // ---------------------------------------------------------------
    // Fire-side helpers
    // ---------------------------------------------------------------

    /** Posts {@link LivingIncomingDamageEvent} for {@code container}; returns true if the event
     *  was canceled (damage should be blocked). Stores the result on the container. */
    public static boolean fireIncoming(LivingEntity entity, DamageContainer container) {
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(entity, container);
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        // Written even when false, so a second fireIncoming overwrites the earlier outcome.
        container.canceled = canceled;
        return canceled;
    }

    /** Sets the container's damage, records the entity's current absorption, posts
     *  {@link LivingDamageEvent.Pre} and returns the (possibly modified) damage. */
    public static float firePre(LivingEntity entity, DamageContainer container, float damage) {
        // Overwrites newDamage with the caller's value, replacing anything set since push.
        container.setNewDamage(damage);
        // Absorption is read before the Pre listeners run; healthDamage later compares against
        // this reading.
        container.recordAbsorptionBefore(entity.m_6103_());
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, container));
        return container.getNewDamage();
    }

    /** Marks the entity's current container as actually hurt. */
    public static synchronized void reachedActuallyHurt(LivingEntity entity) {
        DamageContainer container = peek(entity);
        if (container != null) container.actuallyHurt = true;
    }

    /** Records {@code nextHealth} as the container's new damage and the absorption consumed since
     *  {@link #firePre}, then marks the container actually hurt. Returns {@code nextHealth}
     *  unchanged. */
    public static float healthDamage(LivingEntity entity, float nextHealth) {
        DamageContainer container = peek(entity);
        if (container != null) {
            container.setNewDamage(nextHealth);
            container.recordAbsorptionAfter(entity.m_6103_());
            container.actuallyHurt = true;
        }
        return nextHealth;
    }

    /** Fires {@link LivingDamageEvent.Post} for {@code container} if it was actually hurt —
     *  idempotent for the same container (won't double-fire). Does not remove it from the stack. */
    public static void firePost(LivingEntity entity, DamageContainer container) {
        // A container not yet hurt returns without setting posted, so a later call once it is hurt
        // still fires.
        if (container == null || !container.actuallyHurt || container.posted) return;
        // Set before posting, so a listener that calls firePost again for this container returns
        // early.
        container.posted = true;
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, container));
    }
}
