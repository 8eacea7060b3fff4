// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.core.component.DataComponentType;

/** An enchantment: the effect components it carries (mending: REPAIR_WITH_XP); no effect values. */
public class Enchantment {
    private final Set<DataComponentType<?>> effects;

    public Enchantment(Set<DataComponentType<?>> effects) {
        this.effects = Set.copyOf(effects);
    }

    public Set<DataComponentType<?>> effects() {
        return effects;
    }
}
