/*
 * Reads and writes durability state on modern_kinetic_gun item stacks, keeping three components in
 * step: the vanilla MAX_DAMAGE and DAMAGE and the mod's FIREARM_DURABILITY stamp. gunId and
 * quality supply the inputs, and view accepts a stack only when all three components agree with
 * each other and with the gun id. prepare stamps a fresh supported gun, or rescales its wear after
 * its quality changed, and returns a fresh view. blocksAnvilResult uses the same state to stop
 * anvil outputs from altering managed guns.
 */
package com.ixnovik.survival.weapon;

import com.ixnovik.survival.registry.ModDataComponents;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FirearmDurabilityStacks {
    private FirearmDurabilityStacks() {
    }

    public static String gunId(ItemStack stack) {
        // Any other item, or a gun with no GunId string, yields an empty id, which supports
        // rejects.
        if (stack == null
                || stack.isEmpty()
                || !"tacz:modern_kinetic_gun".equals(BuiltInRegistries.ITEM
                        .getKey(stack.getItem())
                        .toString())) {
            return "";
        }
        // copyTag returns a copy, so reading the id cannot modify the stack's data.
        CompoundTag custom = stack.getOrDefault(
                DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        return custom.getStringOr("GunId", "");
    }

    public static boolean managed(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // A stack counts as managed either through a supported id or by already carrying a stamp,
        // so a stamped item whose id is not supported is still treated as managed.
        return FirearmDurabilityRules.supports(gunId(stack))
                || stack.has(ModDataComponents.FIREARM_DURABILITY.get());
    }

    /**
     * With no stored value this falls back to the resolver's default tier, or 0 when there is
     * none. A stored value outside 1..6 also gives 0, which callers treat as having no usable
     * quality. The stack must not be null.
     */
    public static int quality(ItemStack stack) {
        var stored = stack.get(ModDataComponents.EQUIPMENT_QUALITY.get());
        if (stored == null) {
            return WeaponProfileResolver.defaultTier(stack).orElse(0);
        }
        return stored >= 1 && stored <= 6 ? stored : 0;
    }

    /**
     * Quality is not compared with the stamp here, so a stack whose quality changed still has a
     * view and prepare can rescale it.
     */
    public static Optional<View> view(ItemStack stack) {
        if (stack == null
                || stack.isEmpty()
                || stack.getCount() != 1
                || stack.has(DataComponents.UNBREAKABLE)) {
            return Optional.empty();
        }
        var stamp = stack.get(ModDataComponents.FIREARM_DURABILITY.get());
        Integer maximum = stack.get(DataComponents.MAX_DAMAGE);
        Integer damage = stack.get(DataComponents.DAMAGE);
        // Any disagreement hides the state; for example a stamp maximum of 280 with MAX_DAMAGE 300
        // returns empty.
        if (stamp == null
                || !stamp.gunId().equals(gunId(stack))
                || maximum == null
                || maximum != stamp.maximum()
                || damage == null
                || damage < 0
                || damage > maximum
                || quality(stack) == 0) {
            return Optional.empty();
        }
        return Optional.of(new View(stamp, damage));
    }

    public static Optional<View> prepare(ItemStack stack) {
        String gunId = gunId(stack);
        int quality = quality(stack);
        if (!FirearmDurabilityRules.supports(gunId)
                || quality < 1
                || quality > 6
                || stack.getCount() != 1
                || stack.has(DataComponents.UNBREAKABLE)) {
            return Optional.empty();
        }
        var stamp = stack.get(ModDataComponents.FIREARM_DURABILITY.get());
        if (stamp == null) {
            // An unstamped stack that already has, or patches, durability components is left alone
            // instead of being overwritten. patched also catches components removed in the stack's
            // patch, which has() alone would miss.
            if (patched(stack, DataComponents.MAX_DAMAGE)
                    || patched(stack, DataComponents.DAMAGE)
                    || patched(stack, ModDataComponents.FIREARM_DURABILITY.get())
                    || stack.has(DataComponents.MAX_DAMAGE)
                    || stack.has(DataComponents.DAMAGE)) {
                return Optional.empty();
            }
            stamp = new FirearmDurabilityData(
                    gunId,
                    quality,
                    FirearmDurabilityRules.maximum(gunId, quality),
                    false);
            // A new stamp starts with zero wear at the rule maximum for the current quality.
            stack.set(DataComponents.MAX_DAMAGE, stamp.maximum());
            stack.set(DataComponents.DAMAGE, 0);
            stack.set(ModDataComponents.FIREARM_DURABILITY.get(), stamp);
        }
        var current = view(stack);
        // A pending stamp marks a repair in progress, so prepare changes nothing and returns
        // empty.
        if (current.isEmpty() || current.get().stamp().pending()) return Optional.empty();
        View view = current.get();
        // Example: an ak47 moving from quality 3 (maximum 280) with 140 wear to quality 6 (maximum
        // 400) ends with ceil(140 * 400 / 280) = 200 wear.
        if (stamp.quality() != quality) {
            int maximum = FirearmDurabilityRules.maximum(gunId, quality);
            int damage = FirearmDurabilityRules.rescaleDamage(
                    view.damage(), stamp.maximum(), maximum);
            FirearmDurabilityData replacement = new FirearmDurabilityData(
                    gunId, quality, maximum, false);
            stack.set(DataComponents.MAX_DAMAGE, maximum);
            stack.set(DataComponents.DAMAGE, damage);
            stack.set(ModDataComponents.FIREARM_DURABILITY.get(), replacement);
        }
        // Reads the stack again so the caller gets the state that was actually written.
        return view(stack);
    }

    /**
     * Returns true (block) for any non-empty result that combines two of the same item when either
     * one is managed. Otherwise it blocks any result that changes a managed left input's gun id,
     * count, wear, maximum, stamp or quality.
     */
    public static boolean blocksAnvilResult(ItemStack left, ItemStack right, ItemStack result) {
        if (result.isEmpty()) return false;
        boolean managed = managed(left);
        if (!right.isEmpty() && left.is(right.getItem()) && (managed || managed(right))) {
            return true;
        }
        if (!managed) return false;
        return !gunId(left).equals(gunId(result))
                || left.getCount() != result.getCount()
                || !Objects.equals(left.get(DataComponents.DAMAGE), result.get(DataComponents.DAMAGE))
                || !Objects.equals(left.get(DataComponents.MAX_DAMAGE), result.get(DataComponents.MAX_DAMAGE))
                || !Objects.equals(left.get(ModDataComponents.FIREARM_DURABILITY.get()),
                result.get(ModDataComponents.FIREARM_DURABILITY.get()))
                || !Objects.equals(left.get(ModDataComponents.EQUIPMENT_QUALITY.get()),
                result.get(ModDataComponents.EQUIPMENT_QUALITY.get()));
    }

    /**
     * Checks only the stack's own patch, whether added or removed, and ignores the item's default
     * components. Component types are compared by identity.
     */
    private static boolean patched(ItemStack stack, DataComponentType<?> type) {
        return stack.getComponentsPatch()
                .entrySet()
                .stream()
                .anyMatch(entry -> entry.getKey() == type);
    }

    public record View(FirearmDurabilityData stamp, int damage) {
    }
}
