// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.tier;

import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** b7_core's tool tiers (1 to 6): what a tier multiplies, and the tier a stack carries. */
public final class TieredToolSystem {
    public static final int MIN_TIER = 1;
    public static final int MAX_TIER = 6;

    private TieredToolSystem() {
    }

    /** One tier's number and its multipliers; without b7_core's tier table every tier multiplies by 1. */
    public record Tier(int number, double entityDamageMultiplier, double suitableBlockMultiplier) {
        public static Tier of(int number) {
            return new Tier(number, 1.0, 1.0);
        }
    }

    public record ResolvedTool(ItemStack stack, Tier tier) {
    }

    /**
     * b7_core's tiered tools that this program's crafting quality rules name (the vanilla pickaxes,
     * bow and crossbow, b7_core's own and b7_gear's); their stacks start at the lowest tier.
     */
    private static final Set<String> TIERED_TOOLS = Set.of(
            "minecraft:stone_pickaxe", "minecraft:copper_pickaxe", "minecraft:iron_pickaxe", "minecraft:bow",
            "minecraft:crossbow", "b7_core:hand_wraps", "b7_core:iron_knuckles", "b7_core:stellium_spear",
            "b7_core:netherite_knuckles", "b7_gear:bone_knife", "b7_gear:plank_club", "b7_gear:primitive_spear",
            "b7_gear:bottle_spear", "b7_gear:stone_sledgehammer", "b7_gear:stone_axe", "b7_gear:iron_spear",
            "b7_gear:glass_shiv", "b7_gear:nail_plank", "b7_gear:knife_spear", "b7_gear:primitive_bow",
            "b7_gear:wooden_bow", "b7_gear:iron_crossbow", "b7_gear:compound_bow", "b7_gear:compound_crossbow");

    /**
     * The tier a stack carries in its TOOL_TIER component, or the lowest for one of b7_core's
     * tiered tools that carries none yet; empty for any other stack without one.
     */
    public static Optional<ResolvedTool> resolve(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Optional.empty();
        Integer tier = stack.get(ModDataComponents.TOOL_TIER.get());
        if (tier == null && TIERED_TOOLS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) tier = MIN_TIER;
        return tier == null || tier < MIN_TIER || tier > MAX_TIER ? Optional.empty()
                : Optional.of(new ResolvedTool(stack, Tier.of(tier)));
    }

    /** Puts the tier on the stack and returns it, or null for a tier out of range. */
    public static ItemStack setTier(ItemStack stack, int tier) {
        if (stack == null || tier < MIN_TIER || tier > MAX_TIER) return null;
        stack.set(ModDataComponents.TOOL_TIER.get(), tier);
        return stack;
    }
}
