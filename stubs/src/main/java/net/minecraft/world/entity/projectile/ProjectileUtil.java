// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.projectile;

import com.mojang.datafixers.util.Either;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ray picks for projectiles and reach, through the blocks and entities set in the level. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** Along the look: the nearest entity the filter admits before the first colliding block, else that block (or a miss). */
    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 view = entity.getLookAngle().scale(range);
        HitResult block = entity.level().clip(new ClipContext(eye, eye.add(view), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        Vec3 end = block.getLocation();
        EntityHitResult hit = getEntityHitResult(entity, eye, end, entity.getBoundingBox().expandTowards(view).inflate(1.0), filter, eye.distanceToSqr(end));
        return hit != null ? hit : block;
    }

    /** The entity in the box nearest to from whose box the segment meets (one it starts in first), within the distance. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult nearest = null;
        double best = maxDistanceSqr;
        for (Entity target : shooter.level().getEntitiesOfClass(Entity.class, box, target -> target != shooter && filter.test(target))) {
            AABB bounds = target.getBoundingBox().inflate(target.getPickRadius());
            var hit = bounds.contains(from) ? java.util.Optional.of(from) : bounds.clip(from, to);
            if (hit.isEmpty()) continue;
            double distance = from.distanceToSqr(hit.get());
            if (distance < best || distance == 0.0 && nearest == null) {
                best = distance;
                nearest = new EntityHitResult(target, hit.get());
            }
        }
        return nearest;
    }

    public static Either<BlockHitResult, Collection<EntityHitResult>> getHitEntitiesAlong(Entity attacker, AttackRange range, Predicate<Entity> filter, ClipContext.Block blockMode) {
        return Either.right(List.of());
    }
}
