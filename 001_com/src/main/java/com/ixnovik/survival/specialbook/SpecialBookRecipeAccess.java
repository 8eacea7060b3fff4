/*
 * Maps a fixed set of recipe ids to the Special Book volume and effect kind that unlock them.
 * `required` reports the volume for display. `allowed` is the gate: recipes not in the table
 * always pass, and gated ones need a server player whose captured book context has learned the
 * matching kind.
 */
package com.ixnovik.survival.specialbook;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Recipe ids gated behind learned Special Book effects. */
public final class SpecialBookRecipeAccess {
    /**
     * Keys are the full "namespace:path" string of the recipe identifier. A recipe is gated only
     * if its id matches one of these strings exactly.
     */
    private static final Map<String, Grant> GRANTS = Map.of(
            "b7_survival:silent_soles", new Grant(new SpecialBookId(SpecialBookSeries.ZWISCHEN_HAEUSERN, 1),
                    SpecialBookEffectKind.CITY_SILENT_SOLES_RECIPE),
            "b7_survival:trade_badge", new Grant(new SpecialBookId(SpecialBookSeries.ZWISCHEN_HAEUSERN, 2),
                    SpecialBookEffectKind.CITY_TRADE_BADGE_RECIPE),
            "b7_gear:molotov", new Grant(new SpecialBookId(SpecialBookSeries.BRANDWACHE, 4),
                    SpecialBookEffectKind.FIRE_MOLOTOV_RECIPE),
            "b7_survival:book/cloth_from_three_scraps", new Grant(new SpecialBookId(SpecialBookSeries.ZWEITE_ERNTE, 6),
                    SpecialBookEffectKind.WASTE_CLOTH_RECIPE));

    private SpecialBookRecipeAccess() {}

    public static SpecialBookId required(Identifier recipeId) {
        var grant = recipeId == null ? null : GRANTS.get(recipeId.toString());
        // Returns null both for a null recipe id and for an ungated recipe.
        return grant == null ? null : grant.volume();
    }

    /** Non-server players are denied gated recipes; non-gated recipes are unaffected. */
    public static boolean allowed(Player player, Identifier recipeId) {
        var grant = recipeId == null ? null : GRANTS.get(recipeId.toString());
        if (grant == null) return true;
        // Client-side players never pass a gated recipe, whatever they have read.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        var captured = ThemedBookContext.capture(serverPlayer);
        // All three conditions must hold: a context was captured, it has learned this grant's
        // effect kind, and `current()` is true.
        return captured != null && captured.learned(grant.kind()) && captured.current();
    }

    private record Grant(SpecialBookId volume, SpecialBookEffectKind kind) {}
}
