/*
 * Computes the extra weight that the stacks in an armor piece's pocket component add, giving zero
 * when the armor has no such component.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.registry.ModDataComponents;

import net.minecraft.world.item.ItemStack;

/**
 * Weight added by stacks stored in armor pockets: each occupied slot weighs
 * {@link #OCCUPIED_SLOT_KG} plus {@link #FULL_STACK_KG} scaled by how full
 * the stack is.
 */
public final class PocketContentsWeight {
    public static final float OCCUPIED_SLOT_KG = 0.05f;
    public static final float FULL_STACK_KG = 0.45f;

    private PocketContentsWeight() {
    }

    public static float ofArmor(ItemStack stack) {
        PocketContentsData data = stack.get(ModDataComponents.POCKET_CONTENTS.get());
        return data == null ? 0.0f : ofContents(data);
    }

    public static float ofContents(PocketContentsData data) {
        float weight = 0.0f;
        for (ItemStack stack : data.items()) {
            if (!stack.isEmpty()) {
                // Math.max guards against a zero max stack size and Math.min caps the fill ratio
                // at 1; example: 32 of a 64-stack item weighs 0.05 + 0.45 * 0.5 = 0.275 kg, and a
                // full stack weighs 0.5 kg.
                int maximum = Math.max(1, stack.getMaxStackSize());
                weight += OCCUPIED_SLOT_KG
                        + FULL_STACK_KG * Math.min(1.0f, stack.getCount() / (float) maximum);
            }
        }
        return weight;
    }
}
