/*
 * Manages the pocket component on an armor stack. It checks whether the pockets mod is installed
 * and whether existing contents are acceptable, creates the component with 4 empty slots, and
 * removes it only when empty. activation and canInitialize apply the same test, capacity 4 and
 * only storable non-empty stacks, so armor with the mod that is reported ACTIVE can always be
 * initialized. unlockedSlotCount counts 4 slots for each active chest or leg piece a player wears.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.registry.ModDataComponents;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reads and manages the pocket component on armor carrying the pockets mod.
 */
public final class PocketStorage {
    public static final Identifier POCKET_MOD_ID = DtcSurvivalMod.id("pockets");
    /**
     * Only these slots contribute pocket slots, checked in this order.
     */
    private static final EquipmentSlot[] CURRENT_OWNERS = {EquipmentSlot.CHEST, EquipmentSlot.LEGS};

    private PocketStorage() {
    }

    public enum Activation { ACTIVE, NO_MOD, INVALID_DATA }

    /**
     * Without the mod the result is NO_MOD even when a component exists; a missing component still
     * counts as ACTIVE because initialize will add one.
     */
    public static Activation activation(ItemStack armor) {
        if (!hasPocketMod(armor)) {
            return Activation.NO_MOD;
        }
        PocketContentsData data = armor.get(ModDataComponents.POCKET_CONTENTS.get());
        if (data == null) {
            return Activation.ACTIVE;
        }
        // Example: a component of capacity 6, or one holding a stack that mayStore refuses, gives
        // INVALID_DATA.
        boolean valid = data.capacity() == 4
                && data.items().stream().noneMatch(stack -> !stack.isEmpty() && !PocketItemRules.mayStore(stack));
        return valid ? Activation.ACTIVE : Activation.INVALID_DATA;
    }

    public static boolean hasPocketMod(ItemStack armor) {
        ArmorModificationData modifications = armor.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        return modifications != null && modifications.installedMods().contains(POCKET_MOD_ID.toString());
    }

    /**
     * When no component exists, returns a fresh empty 4-slot value without writing it to the
     * stack.
     */
    public static PocketContentsData contents(ItemStack armor) {
        PocketContentsData data = armor.get(ModDataComponents.POCKET_CONTENTS.get());
        return data != null
                ? data
                : PocketContentsData.empty(4);
    }

    public static boolean canInitialize(ItemStack armor) {
        PocketContentsData data = armor.get(ModDataComponents.POCKET_CONTENTS.get());
        return data == null
                || (data.capacity() == 4
                        && data.items().stream().allMatch(stack -> stack.isEmpty() || PocketItemRules.mayStore(stack)));
    }

    public static void initialize(ItemStack armor) {
        if (!canInitialize(armor)) {
            throw new IllegalArgumentException("invalid pocket component cannot be activated");
        }
        // An existing valid component is kept with its contents; only a missing one is created.
        if (!armor.has(ModDataComponents.POCKET_CONTENTS.get())) {
            armor.set(
                    ModDataComponents.POCKET_CONTENTS.get(),
                    PocketContentsData.empty(4));
        }
    }

    /**
     * Also true when there is no component at all, so removing then changes nothing.
     */
    public static boolean canRemove(ItemStack armor) {
        PocketContentsData data = armor.get(ModDataComponents.POCKET_CONTENTS.get());
        return data == null || data.isEmpty();
    }

    public static void removeEmptyComponent(ItemStack armor) {
        if (!canRemove(armor)) {
            throw new IllegalStateException("occupied pocket component cannot be removed");
        }
        armor.remove(ModDataComponents.POCKET_CONTENTS.get());
    }

    /** Sums pocket slots of the active chest and leg pieces, capped at twelve. */
    public static int unlockedSlotCount(Player player) {
        // Each active piece adds 4, so two active pieces give 8, which stays below the cap of 12.
        int total = 0;
        for (EquipmentSlot slot : CURRENT_OWNERS) {
            if (activation(player.getItemBySlot(slot)) == Activation.ACTIVE) {
                total += 4;
            }
        }
        return Math.min(total, 12);
    }

    /** Searches the equipped pocket contents for a stack with the same item and components. */
    public static boolean containsMatchingInEquippedPockets(Player player, ItemStack needle) {
        BackpackStorage.Snapshot snapshot = BackpackStorage.read(player);
        // Requires a usable snapshot and a non-empty needle; counts are ignored, only item and
        // components must match.
        return snapshot.usable()
                && !needle.isEmpty()
                && snapshot.items().stream()
                        .anyMatch(stack -> !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, needle));
    }
}
