// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

/** A group of equipment slots an attribute modifier applies in. */
public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY, SADDLE;

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND;
            case OFFHAND -> OFFHAND;
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
            case SADDLE -> SADDLE;
        };
    }

    public boolean test(EquipmentSlot slot) {
        return this == ANY || this == bySlot(slot) || this == HAND && slot.getType() == EquipmentSlot.Type.HAND
                || this == ARMOR && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
    }
}
