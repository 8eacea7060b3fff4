// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public final class EnchantmentEffectComponents {
    private EnchantmentEffectComponents() {}

    public static final DataComponentType<Object> PREVENT_ARMOR_CHANGE = DataComponentType.<Object>builder().build();
    public static final DataComponentType<Object> REPAIR_WITH_XP = DataComponentType.<Object>builder().build();
}
