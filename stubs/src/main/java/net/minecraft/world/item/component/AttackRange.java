// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;

public record AttackRange(float minRange, float maxRange, float hitboxMargin) {
    public double effectiveMinRange(LivingEntity entity) {
        return minRange;
    }

    public double effectiveMaxRange(LivingEntity entity) {
        return maxRange;
    }
}
