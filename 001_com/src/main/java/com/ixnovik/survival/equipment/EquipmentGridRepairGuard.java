/*
 * Answers whether crafting-grid repair must be refused for a stack. Managed firearms, stacks
 * carrying any DTC quality, mod or pocket component, and item types with armor or weapon data are
 * refused outright. Other equippable items are resolved through EquipmentProfileManager and
 * allowed only on an INHERIT_SAFE_OPEN result.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.weapon.FirearmDurabilityStacks;
import com.ixnovik.survival.weaponmod.WeaponModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Decides whether grid repair is blocked for a stack. Resolution uncertainty
 * blocks as well.
 */
public final class EquipmentGridRepairGuard {
    private EquipmentGridRepairGuard() {}

    public static boolean blocks(ItemStack stack) {
        if (FirearmDurabilityStacks.managed(stack)) return true;
        if (stack.isEmpty()) return false;
        // Presence alone blocks, whatever the component holds.
        if (stack.has(ModDataComponents.EQUIPMENT_QUALITY.get())
                || stack.has(ModDataComponents.ARMOR_QUALITY_BASIS.get())
                || stack.has(ModDataComponents.ARMOR_MODIFICATIONS.get())
                || stack.has(ModDataComponents.POCKET_CONTENTS.get())
                || stack.has(WeaponModItems.WEAPON_MODS.get())) return true;
        // Explicit weapon/armor data always blocks grid repair.
        if (stack.typeHolder().getData(DtcDataMaps.ARMOR) != null
                || stack.typeHolder().getData(DtcDataMaps.WEAPON) != null) return true;
        final Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Items that are not equippable and carry no DTC data keep vanilla repair.
        if (equippable == null) return false;
        return blocksResolution(EquipmentProfileManager.resolve(stack, equippable.slot()).status());
    }

    /** Only a positively recognized, safe ordinary item may use vanilla repair. */
    static boolean blocksResolution(EquipmentResolution.Status status) {
        return status != EquipmentResolution.Status.INHERIT_SAFE_OPEN;
    }
}
