/*
 * Pairs synced finds with entities through the World interface, so the logic runs against any
 * entity type. bind first collects the entities already held by finds, then fills unbound item
 * finds in list order. taken reports when a bound entity has gone. Find objects are changed in
 * place, and item is their only mutable field.
 */
package com.ixnovik.survival.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Binds synced finds to client item entities, generic over the entity type. A find is bound to the
 * entity with its id when that entity is present, of the find's kind and within {@link #RADIUS}.
 * Binding is first-come-first-served: an entity claimed by one {@link Find} is not bound to another.
 */
final class SurvivorSenseBinding {
    /** Client binding distance. */
    static final double RADIUS = 1.5;
    /**
     * Squared so within can compare without a square root; a distance of exactly 1.5 still binds.
     */
    static final double RADIUS_SQR = RADIUS * RADIUS;
    /** Entity id of a find without a live entity. */
    static final int NO_ENTITY = -1;

    private SurvivorSenseBinding() {
    }

    static boolean within(double dx, double dy, double dz) {
        return dx * dx + dy * dy + dz * dz <= RADIUS_SQR;
    }

    /**
     * Binds unbound finds, in list order, to their free matching in-range entity.
     */
    static <T> void bind(List<Find<T>> finds, World<T> world) {
        // Identity set: entities are compared by reference, not by equals.
        Set<T> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Find<T> find : finds) {
            // Claiming entities up front stops an unbound find from taking an entity that a later
            // find in the list already holds.
            if (find.item != null) claimed.add(find.item);
        }
        for (Find<T> find : finds) {
            if (find.item != null || !find.bindable()) continue; // bound already, container, or no entity
            T candidate = world.byId(find.entityId);
            // The distance is measured from the find's synced position to the entity's current
            // position on each axis.
            if (candidate == null || claimed.contains(candidate) || world.gone(candidate)
                    || !world.isItemOf(candidate, find.kind)
                    || !within(world.x(candidate) - find.x, world.y(candidate) - find.y,
                    world.z(candidate) - find.z)) continue;
            // bind never clears item, so a binding lasts until the Find itself is dropped.
            find.item = candidate;
            claimed.add(candidate);
        }
    }

    /**
     * True once the bound item of an item find is gone.
     */
    static <T> boolean taken(Find<T> find, World<T> world) {
        // Container finds and unbound finds never count as taken.
        return !find.container && find.item != null && world.gone(find.item);
    }

    /**
     * Minimal world bridge the binding runs against, with no Minecraft classes involved.
     */
    interface World<T> {
        @Nullable T byId(int entityId);

        boolean isItemOf(T entity, Object kind);

        double x(T entity);

        double y(T entity);

        double z(T entity);

        /**
         * True when an entity may no longer be bound.
         */
        boolean gone(T entity);
    }

    static final class Find<T> {
        final double x;
        final double y;
        final double z;
        final boolean container;
        final Object kind;
        final int entityId;

        /**
         * Bound item entity; {@code null} while unbound or for a container.
         */
        @Nullable T item;

        /**
         * item starts as null; only bind sets it.
         */
        Find(double x, double y, double z, boolean container, Object kind, int entityId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.container = container;
            this.kind = kind;
            this.entityId = entityId;
        }

        /**
         * True for an item find that names an entity; {@code false} for containers.
         */
        boolean bindable() {
            return !container && entityId >= 0;
        }
    }
}
