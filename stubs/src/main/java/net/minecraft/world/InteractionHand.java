// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world;

import net.minecraft.world.entity.EquipmentSlot;

/** Main or off hand. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND;

    public EquipmentSlot asEquipmentSlot() {
        return this == MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }
}
