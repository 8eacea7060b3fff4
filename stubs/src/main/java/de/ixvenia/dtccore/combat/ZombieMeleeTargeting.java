// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.combat;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.HitResult;

/** b7_core's zombie melee targeting; the stand-in keeps vanilla's target and finds no extra hit. */
public final class ZombieMeleeTargeting {
    private ZombieMeleeTargeting() {
    }

    public static HitResult preferVanilla(ServerPlayer player, double distance, HitResult vanilla) {
        return vanilla;
    }

    public static Optional<Hit> hit(ServerPlayer player, Zombie zombie, double distance) {
        return Optional.empty();
    }

    /** A hit on a zombie: where the ray met it. */
    public record Hit(Zombie zombie, Vec3 point) {
    }
}
