/*
 * Pure lookup and arithmetic rules for crop practice harvests. A block id and its growth state map
 * to the produce item that earns a bonus and to the loot table that must be rolling, and a base
 * count and skill rank turn into extra items. A null result from produce or table means the block
 * or state is not eligible. Claim records, for each harvest, whether the bonus was taken and
 * whether a re-entrant harvest voided it.
 */
package com.ixnovik.survival.content;

final class CropPracticeRules {
    private CropPracticeRules() {
    }

    /**
     * Passes stemGrown as false, so a pumpkin or melon never qualifies through this overload.
     */
    static String produce(String block, int age, boolean glowing, boolean interactionSource) {
        return produce(block, age, glowing, interactionSource, false);
    }

    static String produce(
            String block,
            int age,
            boolean glowing,
            boolean interactionSource,
            boolean stemGrown
    ) {
        // A pumpkin or melon broken off a grown stem counts as a harvest.
        if (!interactionSource && stemGrown) {
            if ("minecraft:pumpkin".equals(block)) {
                return "minecraft:pumpkin";
            }
            if ("minecraft:melon".equals(block)) {
                return "minecraft:melon_slice";
            }
        }
        // Right-click harvests cover only berries. A sweet berry bush needs age 2 or 3, and cave
        // vines need berries present.
        if (interactionSource) {
            return switch (block) {
                case "minecraft:sweet_berry_bush" ->
                        age >= 2 && age <= 3 ? "minecraft:sweet_berries" : null;
                case "minecraft:cave_vines", "minecraft:cave_vines_plant" ->
                        glowing ? "minecraft:glow_berries" : null;
                default -> null;
            };
        }
        // Breaking requires full maturity: age 7 for wheat, carrots and potatoes, 3 for beetroots
        // and nether wart, and 2 for cocoa. An age of -1 never matches.
        return switch (block) {
            case "minecraft:wheat" -> age == 7 ? "minecraft:wheat" : null;
            case "minecraft:carrots" -> age == 7 ? "minecraft:carrot" : null;
            case "minecraft:potatoes" -> age == 7 ? "minecraft:potato" : null;
            case "minecraft:beetroots" -> age == 3 ? "minecraft:beetroot" : null;
            case "minecraft:cocoa" -> age == 2 ? "minecraft:cocoa_beans" : null;
            case "minecraft:nether_wart" -> age == 3 ? "minecraft:nether_wart" : null;
            case "minecraft:sweet_berry_bush" -> age >= 2 && age <= 3 ? "minecraft:sweet_berries" : null;
            case "minecraft:cave_vines", "minecraft:cave_vines_plant" ->
                    glowing ? "minecraft:glow_berries" : null;
            default -> null;
        };
    }

    /**
     * A stem-grown pumpkin or melon maps to its block table; for example, minecraft:melon gives
     * minecraft:blocks/melon. Everything else falls back to the two-argument table.
     */
    static String table(String block, boolean interactionSource, boolean stemGrown) {
        return !interactionSource && stemGrown
                && ("minecraft:pumpkin".equals(block) || "minecraft:melon".equals(block))
                ? "minecraft:blocks/" + block.substring("minecraft:".length()) : table(block, interactionSource);
    }

    static String attachedStem(String block) {
        if ("minecraft:pumpkin".equals(block)) return "minecraft:attached_pumpkin_stem";
        if ("minecraft:melon".equals(block)) return "minecraft:attached_melon_stem";
        return null;
    }

    /**
     * Breaking tables are minecraft:blocks/ plus the id path; for example, minecraft:carrots gives
     * minecraft:blocks/carrots.
     */
    static String table(String block, boolean interactionSource) {
        if (interactionSource) {
            return switch (block) {
                case "minecraft:sweet_berry_bush" -> "minecraft:harvest/sweet_berry_bush";
                case "minecraft:cave_vines", "minecraft:cave_vines_plant" ->
                        "minecraft:harvest/cave_vine";
                default -> null;
            };
        }
        return switch (block) {
            case "minecraft:wheat", "minecraft:carrots", "minecraft:potatoes",
                 "minecraft:beetroots", "minecraft:cocoa", "minecraft:nether_wart",
                 "minecraft:sweet_berry_bush", "minecraft:cave_vines",
                 "minecraft:cave_vines_plant" ->
                    "minecraft:blocks/" + block.substring("minecraft:".length());
            default -> null;
        };
    }

    /**
     * Ranks 0 to 3 give multipliers 1, 2, 2 and 3, and any other rank throws.
     */
    static int multiplier(int rank) {
        if (rank < 0 || rank > 3) throw new IllegalArgumentException("crop practice rank");
        return switch (rank) {
            case 0 -> 1;
            case 1, 2 -> 2;
            default -> 3;
        };
    }

    /**
     * Returns base times (multiplier - 1), plus one on a won trial at rank 2 or above. For
     * example, base 3 at rank 3 with the trial won gives 3*2+1 = 7. The rank is checked before the
     * base, and exact arithmetic throws instead of wrapping.
     */
    static int extra(int baseCount, int rank, boolean bonusTrial) {
        int multiplier = multiplier(rank);
        if (baseCount < 0) throw new IllegalArgumentException("negative harvest");
        if (baseCount == 0) return 0;
        return Math.addExact(
                Math.multiplyExact(baseCount, multiplier - 1),
                rank >= 2 && bonusTrial ? 1 : 0);
    }

    /**
     * claim succeeds only once. A later rejectReentry still voids it, which is why valid is
     * checked again after claiming.
     */
    static final class Claim {
        private boolean claimed;
        private boolean invalid;

        boolean claim() {
            if (claimed || invalid) return false;
            claimed = true;
            return true;
        }

        void rejectReentry() {
            invalid = true;
        }

        boolean valid() {
            return claimed && !invalid;
        }
    }
}
