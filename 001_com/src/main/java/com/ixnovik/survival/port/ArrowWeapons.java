/*
 * Callers record a stack with set when an arrow is fired and query it later with getWeaponItem.
 * Entities that are neither arrows nor living yield null.
 */
package com.ixnovik.survival.port;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Remembers the item an {@link AbstractArrow} was fired from. Entries are weak
 * on the arrow and the stack is copied on write. For living entities the
 * main-hand item is returned instead.
 */
public final class ArrowWeapons {
    /**
     * The synchronized wrapper serialises set and get, which may run on different threads. The
     * weak keys let arrows that are no longer referenced leave the map without explicit removal.
     */
    private static final Map<Entity, ItemStack> WEAPONS = Collections.synchronizedMap(new WeakHashMap<>());

    private ArrowWeapons() {}

    public static void set(@Nullable Entity projectile, @Nullable ItemStack weapon) {
        // Non-arrows, null stacks and stacks whose m_41619_() is true are ignored, so any earlier
        // entry for the same arrow stays in place.
        if (projectile instanceof AbstractArrow && weapon != null && !weapon.m_41619_()) {
            WEAPONS.put(projectile, weapon.m_41777_());
        }
    }

    @Nullable
    public static ItemStack getWeaponItem(@Nullable Entity projectile) {
        // An arrow never passed to set returns null here; it does not fall back to a main-hand
        // item.
        if (projectile instanceof AbstractArrow) return WEAPONS.get(projectile);
        return projectile instanceof LivingEntity owner ? owner.m_21205_() : null;
    }
}
