/*
 * Turns an armour slot icon location into the atlas-and-sprite pair used for empty slot
 * backgrounds. The five known vanilla slot paths map to the matching InventoryMenu sprite
 * constants. Any other location is used as the sprite itself, and the atlas is always the block
 * atlas.
 */
package com.ixnovik.survival.port;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public final class SlotIcons {

    private SlotIcons() {
    }

    public static Pair<ResourceLocation, ResourceLocation> of(ResourceLocation armorIcon) {
        if (armorIcon == null) {
            // A null input gives null, meaning no icon.
            return null;
        }
        ResourceLocation sprite = switch (armorIcon.toString()) {
            case "minecraft:container/slot/helmet" -> InventoryMenu.EMPTY_ARMOR_SLOT_HELMET;
            case "minecraft:container/slot/chestplate" -> InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE;
            case "minecraft:container/slot/leggings" -> InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS;
            case "minecraft:container/slot/boots" -> InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS;
            case "minecraft:container/slot/shield" -> InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD;
            default -> armorIcon;
        };
        return Pair.of(InventoryMenu.BLOCK_ATLAS, sprite);
    }
}
