/*
 * Turns gun stacks from the arsenal API into this mod's WeaponClass and reads simple gun data such
 * as rounds, capacity, reload type and rpm. Every reader returns a neutral value (empty, false or
 * 0) when a stack or entity has no gun data.
 */
package com.ixnovik.survival.compat.arsenal;

import com.ixnovik.survival.weapon.WeaponClass;

import de.ixvenia.b7arsenal.api.B7ArsenalApi;
import de.ixvenia.b7arsenal.api.ShooterState;
import de.ixvenia.b7arsenal.core.data.GunDef;
import de.ixvenia.b7arsenal.core.gun.GunStacks;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArsenalGuns {
    /**
     * Reuses the magnum id set so both classes test against the same ids.
     */
    static final Set<String> MAGNUM_GUNS = ArsenalMagnums.IDS;

    private ArsenalGuns() {
    }

    public static boolean isGun(ItemStack stack) {
        return stack != null && !stack.isEmpty() && B7ArsenalApi.isGun(stack);
    }

    public static boolean magnum(ItemStack stack) {
        // Compares the item's registry key in its namespace:path string form with the magnum ids.
        return isGun(stack) && MAGNUM_GUNS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * Magnums are left out on purpose, so they get no class-based effects. An unknown category
     * maps to null, which Optional.ofNullable turns into empty.
     */
    public static Optional<WeaponClass> weaponClass(ItemStack stack) {
        if (!isGun(stack) || magnum(stack)) {
            return Optional.empty();
        }
        GunDef gun = B7ArsenalApi.gun(stack).orElse(null);
        if (gun == null || gun.category == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(switch (gun.category) {
            case "pistol" -> WeaponClass.PISTOL;
            case "smg" -> WeaponClass.SUBMACHINE_GUN;
            case "rifle" -> WeaponClass.RIFLE;
            case "mg" -> WeaponClass.MACHINE_GUN;
            case "shotgun" -> WeaponClass.SHOTGUN;
            case "sniper" -> WeaponClass.SNIPER;
            case "launcher" -> WeaponClass.LAUNCHER;
            default -> null;
        });
    }

    public static boolean automatic(WeaponClass weaponClass) {
        return weaponClass == WeaponClass.RIFLE || weaponClass == WeaponClass.SUBMACHINE_GUN
                || weaponClass == WeaponClass.MACHINE_GUN;
    }

    /**
     * Looks only at the main hand and returns ItemStack.EMPTY rather than null when that hand
     * holds no gun.
     */
    public static ItemStack heldGun(Player player) {
        ItemStack stack = player.getMainHandItem();
        return isGun(stack) ? stack : ItemStack.EMPTY;
    }

    public static boolean holdsAnyGun(Player player) {
        return isGun(player.getMainHandItem()) || isGun(player.getOffhandItem());
    }

    /**
     * Returns false when the entity has no shooter state.
     */
    public static boolean aiming(LivingEntity entity) {
        return B7ArsenalApi.shooter(entity).map(ShooterState::aiming).orElse(false);
    }

    public static int rounds(ItemStack stack) {
        // Negative round counts are clamped to 0, and a stack that is not a gun gives 0.
        return isGun(stack) ? Math.max(0, B7ArsenalApi.state(stack).totalRounds()) : 0;
    }

    public static int capacity(ItemStack stack) {
        GunDef gun = B7ArsenalApi.gun(stack).orElse(null);
        return gun == null ? 0 : Math.max(0, GunStacks.capacity(stack, gun));
    }

    /**
     * Only a reload type whose enum name is TUBE counts; a missing definition, reload or type
     * gives false.
     */
    public static boolean singleLoaded(ItemStack stack) {
        GunDef gun = B7ArsenalApi.gun(stack).orElse(null);
        return gun != null && gun.reload != null && gun.reload.type() != null
                && "TUBE".equals(gun.reload.type().name());
    }

    public static int rpm(ItemStack stack) {
        GunDef gun = B7ArsenalApi.gun(stack).orElse(null);
        // Returns 0 when there is no definition; burstGapTicks treats 0 as the longest gap.
        return gun == null ? 0 : gun.rpm;
    }
}
