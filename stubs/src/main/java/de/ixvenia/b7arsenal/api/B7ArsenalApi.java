// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api;

import de.ixvenia.b7arsenal.core.data.GunDef;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * b7_arsenal's public API: which items are guns, a gun stack's rounds, and each shooter's aim.
 * Its gun table and shooter states are b7_arsenal's own; without them no item is a gun and no
 * entity aims.
 */
public final class B7ArsenalApi {
    private B7ArsenalApi() {
    }

    /** The loaded rounds of one gun stack. */
    public record GunState(int magazineRounds, int chamberedRounds) {
        public static final GunState EMPTY = new GunState(0, 0);

        public int totalRounds() {
            return magazineRounds + chamberedRounds;
        }
    }

    public static boolean isGun(ItemStack stack) {
        return gun(stack).isPresent();
    }

    public static Optional<GunDef> gun(ItemStack stack) {
        return Optional.empty();
    }

    public static Optional<ShooterState> shooter(LivingEntity shooter) {
        return Optional.empty();
    }

    public static GunState state(ItemStack stack) {
        return GunState.EMPTY;
    }
}
