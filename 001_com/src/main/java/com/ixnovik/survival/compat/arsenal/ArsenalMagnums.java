/*
 * Holds the registry ids of the guns treated as magnums, and tests a stack against them by its
 * item registry key.
 */
package com.ixnovik.survival.compat.arsenal;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class ArsenalMagnums {
    public static final Set<String> IDS = Set.of(
            "b7_arsenal:sabre_magnum",
            "b7_arsenal:sabre_aurum",
            "b7_arsenal:basilisk_357",
            "b7_arsenal:toro_behemoth",
            "b7_arsenal:block7_sentinel");

    private ArsenalMagnums() {
    }

    /**
     * A null or empty stack is never a magnum.
     */
    public static boolean is(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && IDS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }
}
