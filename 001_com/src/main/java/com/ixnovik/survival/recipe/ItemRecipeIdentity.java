/*
 * Decides whether two item stacks count as the same recipe result. matches first requires both
 * stacks to be non-empty and of the same item. It then compares a fixed set of vanilla components,
 * compares potions through samePotion, and finally checks every non-vanilla component through
 * sameForeignComponents, which asks variantComponent whether each type takes part. Vanilla
 * components outside that fixed set, such as count or damage, never affect the result. matchesGate
 * tests a stack against a knowledge gate's result item identifier.
 */
package com.ixnovik.survival.recipe;

import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;

public final class ItemRecipeIdentity {
    /**
     * Paths of components in the "b7_survival" namespace that variantComponent leaves out, so two
     * stacks that differ only in these components still match.
     */
    private static final java.util.Set<String> SURVIVAL_STATE_COMPONENTS = java.util.Set.of(
            "equipment_quality",
            "armor_modifications",
            "pocket_contents",
            "water_container"
    );

    private ItemRecipeIdentity() {
    }

    public static boolean matches(ItemStack stack, ItemStack other) {
        if (stack.isEmpty() || other.isEmpty() || stack.getItem() != other.getItem()) {
            return false;
        }
        return samePotion(stack, other)
                && Objects.equals(
                stack.get(DataComponents.STORED_ENCHANTMENTS),
                other.get(DataComponents.STORED_ENCHANTMENTS)
        )
                && Objects.equals(stack.get(DataComponents.INSTRUMENT), other.get(DataComponents.INSTRUMENT))
                && Objects.equals(
                stack.get(DataComponents.OMINOUS_BOTTLE_AMPLIFIER),
                other.get(DataComponents.OMINOUS_BOTTLE_AMPLIFIER)
        )
                && Objects.equals(stack.get(DataComponents.TRIM), other.get(DataComponents.TRIM))
                && Objects.equals(stack.get(DataComponents.DYED_COLOR), other.get(DataComponents.DYED_COLOR))
                && Objects.equals(stack.get(DataComponents.BANNER_PATTERNS), other.get(DataComponents.BANNER_PATTERNS))
                && Objects.equals(stack.get(DataComponents.POT_DECORATIONS), other.get(DataComponents.POT_DECORATIONS))
                && Objects.equals(
                stack.get(DataComponents.FIREWORK_EXPLOSION),
                other.get(DataComponents.FIREWORK_EXPLOSION)
        )
                && Objects.equals(stack.get(DataComponents.FIREWORKS), other.get(DataComponents.FIREWORKS))
                && Objects.equals(stack.get(DataComponents.CUSTOM_DATA), other.get(DataComponents.CUSTOM_DATA))
                && sameForeignComponents(stack, other);
    }

    /**
     * True only when the stack is non-empty, its registry key equals the gate's result item
     * identifier, and the gate's model identifier equals that same result identifier; if the model
     * identifier differs, the result is always false.
     */
    public static boolean matchesGate(ItemStack stack, KnowledgeRecipeGate gate) {
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(gate.resultItemId())
                && gate.modelId().equals(gate.resultItemId());
    }

    private static boolean samePotion(ItemStack stack, ItemStack other) {
        PotionContents stackPotion = stack.get(DataComponents.POTION_CONTENTS);
        PotionContents otherPotion = other.get(DataComponents.POTION_CONTENTS);
        // If neither stack has potion contents they match, and if only one has them the reference
        // comparison gives false. Only the base potion and the custom effects are compared, so any
        // other field of the potion contents is ignored.
        if (stackPotion == null || otherPotion == null) {
            return stackPotion == otherPotion;
        }
        return stackPotion.potion().equals(otherPotion.potion())
                && stackPotion.customEffects().equals(otherPotion.customEffects());
    }

    private static boolean sameForeignComponents(ItemStack stack, ItemStack other) {
        // Both key sets are walked so that a component present on only one stack is still caught,
        // since Objects.equals against the other side's null returns false.
        for (var type : stack.getComponents().keySet()) {
            if (variantComponent(type) && !Objects.equals(stack.get(type), other.get(type))) {
                return false;
            }
        }
        for (var type : other.getComponents().keySet()) {
            if (variantComponent(type) && !Objects.equals(stack.get(type), other.get(type))) {
                return false;
            }
        }
        return true;
    }

    // 바닐라 외 컴포넌트는 생존 상태 컴포넌트를 제외하고 레시피 정체성에 포함한다.
    private static boolean variantComponent(DataComponentType<?> type) {
        Identifier key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        // A type with no registry key is treated as part of the recipe identity.
        if (key == null) {
            return true;
        }
        // Vanilla types are skipped here because matches already compares its chosen vanilla
        // components one by one.
        if (key.getNamespace().equals("minecraft")) {
            return false;
        }
        return !key.getNamespace().equals("b7_survival")
                || !SURVIVAL_STATE_COMPONENTS.contains(key.getPath());
    }
}
