// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.tier;

import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.Optional;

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

    /** The tier a stack carries in its TOOL_TIER component; empty for a stack without one. */
    public static Optional<ResolvedTool> resolve(ItemStack stack) {
        Integer tier = stack == null ? null : stack.get(ModDataComponents.TOOL_TIER.get());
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
