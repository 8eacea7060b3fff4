/*
 * Decides whether a game stack may go into a pocket slot, refusing empty stacks and anything that
 * carries or exposes other items. The cheap component checks run before the capability lookup, and
 * PocketStorage uses mayStore to judge the contents of existing pocket components.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.registry.ModDataComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.capabilities.Capabilities;
import de.calsator.neofab.neoforge.transfer.access.ItemAccess;

/**
 * Decides which stacks may be stored in equipment pockets; container-like
 * stacks are refused.
 */
public final class PocketItemRules {
    private PocketItemRules() {
    }

    public static boolean mayStore(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Stacks carrying vanilla container payloads or their own pocket
        // contents are refused.
        if (hasVanillaContainerPayload(stack)
                || stack.has(ModDataComponents.POCKET_CONTENTS.get())) {
            return false;
        }
        // Armor with the pockets mod installed counts as a nested pocket; any
        // other stack exposing an item capability is refused as well.
        ArmorModificationData modifications = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (modifications != null && modifications.installedMods().contains("b7_survival:pockets")) {
            return false;
        }
        // Final check: a stack qualifies only when the item capability lookup for it returns null,
        // that is, it exposes no item storage of its own.
        return stack.getCapability(Capabilities.Item.ITEM, ItemAccess.forStack(stack)) == null;
    }

    /**
     * Package-private so code in this package can test for the vanilla storage components alone;
     * any one of the four is enough.
     */
    static boolean hasVanillaContainerPayload(ItemStack stack) {
        return stack.has(DataComponents.CONTAINER)
                || stack.has(DataComponents.BUNDLE_CONTENTS)
                || stack.has(DataComponents.CONTAINER_LOOT)
                || stack.has(DataComponents.BLOCK_ENTITY_DATA);
    }
}
