/*
 * Plans slot changes on copies without touching the live stacks. pay takes the recipe's inputs a
 * number of times from the slots and reports before, after and each unit's taken stacks. insert
 * checks whether incoming stacks fit under per-item maximums. Both return empty when the whole
 * plan cannot succeed, so no partial result is ever produced.
 */
package com.ixnovik.survival.station;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Copy-based stack payment and insertion plans for station slots. */
final class StationStackPlan {
    private static final Identifier WEAPON_MODS = Identifier.fromNamespaceAndPath("b7_survival", "weapon_mods");

    private StationStackPlan() {}

    static List<ItemStack> copy(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).toList();
    }

    /**
     * Compares stack by stack in order, so the same items in other slots do not match.
     */
    static boolean matches(List<ItemStack> left, List<ItemStack> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            if (!ItemStack.matches(left.get(index), right.get(index))) return false;
        }
        return true;
    }

    /**
     * units holds one list per crafted unit, containing the exact stacks taken for it, so each
     * unit can be refunded on its own.
     */
    record Payment(List<ItemStack> before, List<ItemStack> after, List<List<ItemStack>> units) {
    }

    /**
     * Inputs are taken greedily in slot order. A three-count input over slots of 2 and 5 takes 2
     * and then 1, recording two stacks.
     */
    static Optional<Payment> pay(List<ItemStack> slots, StationRecipes.View view, int requested,
            boolean validateOnly) {
        // Accepts 1 to 64 units and 1 to 9 inputs, with positive time and a non-empty result.
        if (requested < 1 || requested > 64
                || view.inputs().isEmpty() || view.inputs().size() > 9
                || view.time() <= 0 || view.result().isEmpty()) return Optional.empty();
        List<ItemStack> before = copy(slots);
        List<ItemStack> working = copy(before);
        List<List<ItemStack>> units = new ArrayList<>();
        for (int unit = 0; unit < requested; unit++) {
            List<ItemStack> contribution = new ArrayList<>();
            for (StationRecipes.Input input : view.inputs()) {
                if (input.count() <= 0) return Optional.empty();
                // In validate-only mode nothing is taken, so every unit list is empty and after
                // equals before; only input counts are checked.
                if (validateOnly) continue;
                int missing = input.count();
                for (ItemStack stack : working) {
                    if (missing == 0) break;
                    // Stacks carrying the weapon mods component are never used to pay.
                    if (stack.isEmpty() || modded(stack) || !input.ingredient().test(stack.copy())) continue;
                    int taken = Math.min(missing, stack.getCount());
                    contribution.add(stack.copyWithCount(taken));
                    stack.shrink(taken);
                    missing -= taken;
                }
                // Any input left short fails the entire payment rather than paying fewer units.
                if (missing != 0) return Optional.empty();
            }
            units.add(List.copyOf(contribution));
        }
        List<ItemStack> after = copy(working);
        return Optional.of(new Payment(before, after, List.copyOf(units)));
    }

    /**
     * The component type is looked up each call; if it is not registered, no stack counts as
     * modded.
     */
    static boolean modded(ItemStack stack) {
        var type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(WEAPON_MODS);
        return type != null && stack.has(type);
    }

    /**
     * Two passes per incoming stack: first it tops up existing stacks of the same item and
     * components up to maximum, then it fills empty slots. Leftover items fail the whole insert.
     */
    static Optional<List<ItemStack>> insert(List<ItemStack> before, List<ItemStack> incoming,
            ToIntFunction<ItemStack> maximum) {
        List<ItemStack> result = new ArrayList<>(copy(before));
        for (ItemStack source : incoming) {
            if (source.isEmpty() || source.getCount() <= 0) return Optional.empty();
            ItemStack remaining = source.copy();
            for (ItemStack destination : result) {
                if (remaining.isEmpty()) break;
                if (destination.isEmpty() || !ItemStack.isSameItemSameComponents(destination, remaining)) continue;
                int space = StationQuantityRules.room(maximum.applyAsInt(destination), destination.getCount());
                int moved = Math.min(remaining.getCount(), space);
                destination.grow(moved);
                remaining.shrink(moved);
            }
            for (int index = 0; index < result.size() && !remaining.isEmpty(); index++) {
                if (!result.get(index).isEmpty()) continue;
                // A maximum of zero or less lets nothing into an empty slot, so the loop moves on.
                int moved = Math.min(remaining.getCount(), Math.max(0, maximum.applyAsInt(remaining)));
                if (moved == 0) continue;
                result.set(index, remaining.copyWithCount(moved));
                remaining.shrink(moved);
            }
            if (!remaining.isEmpty()) return Optional.empty();
        }
        return Optional.of(List.copyOf(result));
    }

}
