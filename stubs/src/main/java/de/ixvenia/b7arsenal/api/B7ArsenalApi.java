// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api;

import de.ixvenia.b7arsenal.core.data.GunDef;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * b7_arsenal's public API: which items are guns, a gun stack's rounds, and each shooter's aim.
 * The stand-in keeps what b7_arsenal would register; with nothing registered no item is a gun.
 */
public final class B7ArsenalApi {
    private static final Map<Item, GunDef> GUNS = new ConcurrentHashMap<>();
    private static final Map<LivingEntity, ShooterState> SHOOTERS = java.util.Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ItemStack, GunState> STATES = java.util.Collections.synchronizedMap(new WeakHashMap<>());

    private B7ArsenalApi() {
    }

    /** The loaded rounds of one gun stack. */
    public record GunState(int magazineRounds, int chamberedRounds) {
        public static final GunState EMPTY = new GunState(0, 0);

        public int totalRounds() {
            return magazineRounds + chamberedRounds;
        }
    }

    public static void registerGun(Item item, GunDef gun) {
        GUNS.put(item, gun);
    }

    public static void setShooter(LivingEntity shooter, ShooterState state) {
        SHOOTERS.put(shooter, state);
    }

    public static void setState(ItemStack stack, GunState state) {
        STATES.put(stack, state);
    }

    public static boolean isGun(ItemStack stack) {
        return gun(stack).isPresent();
    }

    public static Optional<GunDef> gun(ItemStack stack) {
        return stack == null ? Optional.empty() : Optional.ofNullable(GUNS.get(stack.getItem()));
    }

    public static Optional<ShooterState> shooter(LivingEntity shooter) {
        return Optional.ofNullable(SHOOTERS.get(shooter));
    }

    public static GunState state(ItemStack stack) {
        return STATES.getOrDefault(stack, GunState.EMPTY);
    }
}
