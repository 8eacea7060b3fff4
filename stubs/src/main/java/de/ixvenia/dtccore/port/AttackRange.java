// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.port;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** The older port's attack range component: reach limits and hitbox margin. */
public record AttackRange(double minRange, double maxRange, double hitboxMargin) {
    public static final AttackRange DEFAULT = new AttackRange(0.0, 3.0, 0.3);

    public static AttackRange defaultFor(LivingEntity entity) {
        return DEFAULT;
    }

    public double effectiveMinRange(ServerPlayer player) {
        return minRange;
    }

    public double effectiveMaxRange(ServerPlayer player) {
        return maxRange;
    }

    /** Whether a target box at this distance lies within reach (distance measured to the box edge). */
    public boolean isInRange(LivingEntity attacker, AABB target, double distance) {
        return distance >= minRange && distance <= maxRange + hitboxMargin;
    }
}
