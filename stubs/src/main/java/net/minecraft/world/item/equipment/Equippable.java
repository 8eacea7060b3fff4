// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, boolean swappable, boolean damageOnHurt, boolean canBeSheared) {
    public Equippable(EquipmentSlot slot) {
        this(slot, true, true, false);
    }

    public boolean canBeEquippedBy(Holder<EntityType<?>> entityType) {
        return true;
    }
}
