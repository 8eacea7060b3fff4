/*
 * Tracks per-event damage state around NeoForge's post-damage hook: deferred DamageContainers, the
 * damage captured for each, and a per-thread stack of the entity and container being posted. post
 * pushes a frame around the hook so that inflicted(event) answers with the captured amount instead
 * of the event's figure. Nested posts restore the outer frame afterwards.
 */
package com.ixnovik.survival.port;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;

public final class DamagePostTiming {
    /**
     * Weak keys let containers drop out once nothing else refers to them, and the synchronized
     * wrappers allow access from several threads.
     */
    private static final Set<DamageContainer> DEFERRED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Map<DamageContainer, Float> INFLICTED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Frame> POSTING = new ThreadLocal<>();

    private DamagePostTiming() {
    }

    public static void defer(DamageContainer container) {
        if (container != null) DEFERRED.add(container);
    }

    public static boolean deferred(DamageContainer container) {
        return container != null && DEFERRED.contains(container);
    }

    /**
     * Returns true only for the call that actually removes the container, so a deferred event is
     * released once.
     */
    public static boolean release(DamageContainer container) {
        return container != null && DEFERRED.remove(container);
    }

    public static void captureInflicted(DamageContainer container) {
        // Must run before post for inflicted(event) to see a value; it records the container's new
        // damage as it stands at this moment.
        if (container != null) INFLICTED.put(container, container.getNewDamage());
    }

    public static float inflicted(DamageContainer container) {
        Float value = container == null ? null : INFLICTED.get(container);
        // A container that was never captured reads as 0, not as its current damage.
        return value == null ? 0.0f : value;
    }

    public static float inflicted(LivingDamageEvent.Post event) {
        Frame frame = POSTING.get();
        // Entity and source are compared by reference; an event for another entity or source falls
        // back to the event's own figure.
        if (frame != null && frame.entity == event.getEntity() && frame.container.getSource() == event.getSource())
            return inflicted(frame.container);
        return event.getNewDamage();
    }

    public static void post(LivingEntity entity, DamageContainer container, Runnable run) {
        Frame frame = new Frame(entity, container, POSTING.get());
        POSTING.set(frame);
        try {
            run.run();
        } finally {
            // Restoring the outer frame instead of clearing it keeps an enclosing post working
            // after a nested one, even when run throws.
            if (frame.outer == null) POSTING.remove(); else POSTING.set(frame.outer);
        }
    }

    public static void post(LivingEntity entity, DamageContainer container) {
        post(entity, container, () -> CommonHooks.onLivingDamagePost(entity, container));
    }

    private static final class Frame {
        private final LivingEntity entity;
        private final DamageContainer container;
        private final Frame outer;

        private Frame(LivingEntity entity, DamageContainer container, Frame outer) {
            this.entity = entity;
            this.container = container;
            this.outer = outer;
        }
    }
}
