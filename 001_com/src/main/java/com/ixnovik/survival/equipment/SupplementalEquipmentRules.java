/*
 * Decides whether a stack may go into a supplemental slot. It first resolves the stack's equipment
 * profile against the slot's vanilla signature slot, then checks that profile, and for climate
 * slots it also checks the stack's own components and its ARMOR data-map entry. The gloves slot
 * only needs an active profile that lists outer GLOVES. Climate slots need no physical armor, no
 * mods and no pockets, both in the profile and on the stack itself.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** Decides which stacks may occupy supplemental equipment slots. */
public final class SupplementalEquipmentRules {
    private SupplementalEquipmentRules() {
    }

    public static EquipmentResolution resolve(ItemStack stack, SupplementalEquipmentSlot slot) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(slot, "slot");
        // Resolution is keyed by the vanilla EquipmentSlot, so GLOVES and GLOVE_LINER both resolve
        // against MAINHAND.
        return EquipmentProfileManager.resolve(stack, slot.signatureSlot());
    }

    public static boolean mayEquip(ItemStack stack, SupplementalEquipmentSlot slot) {
        // An empty stack returns false before any profile lookup.
        return !stack.isEmpty() && mayEquip(stack, slot, resolve(stack, slot));
    }

    public static boolean mayEquip(
            ItemStack stack,
            SupplementalEquipmentSlot slot,
            EquipmentResolution resolution
    ) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(resolution, "resolution");
        // Profile rules are checked first; for the gloves slot they are the only rule applied.
        if (stack.isEmpty() || !profileAllows(slot, resolution)) {
            return false;
        }
        if (!slot.isClimate()) {
            return true;
        }
        // A stack that carries modifications or pocket contents is rejected even when its profile
        // would allow the slot.
        if (stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get()) != null
                || stack.has(ModDataComponents.POCKET_CONTENTS.get())) {
            return false;
        }
        // An item with no ARMOR entry passes; one whose entry has any protection, pocket slot or
        // mod-slot cap above zero is rejected.
        ArmorProfile armor = stack.typeHolder().getData(DtcDataMaps.ARMOR);
        return armor == null || (armor.physicalProtection() == 0.0F
                && armor.pocketSlots() == 0
                && armor.itemModSlotCap() == 0);
    }

    /** Checks only the resolved profile, not the stack itself. */
    public static boolean profileAllows(SupplementalEquipmentSlot slot, EquipmentResolution resolution) {
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(resolution, "resolution");
        // Any status other than ACTIVE rejects the slot before the profile is read.
        if (resolution.status() != EquipmentResolution.Status.ACTIVE) {
            return false;
        }
        EquipmentProfile profile = resolution.profile();
        if (!slot.isClimate()) {
            return profile.outerSlots().contains(OuterEquipmentSlot.GLOVES);
        }
        ClimateSlot requested = slot.climateSlot();
        // Every condition must hold; for example, a profile listing BASE_LAYER but with an
        // item-mod cap of 1 is refused for BASE_LAYER.
        return requested != null
                && profile.climateSlots().contains(requested)
                && profile.protectionPolicy() == NativeProtectionPolicy.NO_PHYSICAL_ARMOR
                && profile.itemModSlotCap() == 0
                && profile.allowedModCategories().isEmpty()
                && profile.effects().pocketSlots() == 0;
    }
}
