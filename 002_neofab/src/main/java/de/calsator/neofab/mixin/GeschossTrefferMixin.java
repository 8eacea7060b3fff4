/*
 * Injects at the start of Projectile.onHit and posts an impact event with the projectile and its
 * hit result on the global bus. If a listener cancels it, the rest of onHit is skipped.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.ProjectileImpactEvent;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst wie NeoForge {@code ProjectileImpactEvent} aus, wenn ein Geschoss trifft ({@code onHit});
 *  abgebrochen bleibt der Treffer ohne Wirkung. */
@Mixin(Projectile.class)
public abstract class GeschossTrefferMixin {
    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void neofab$treffer(HitResult treffer, CallbackInfo ci) {
        // The listener check comes first, so without listeners no event is created and onHit runs
        // as usual.
        if (Bus.GLOBAL.hat(ProjectileImpactEvent.class)
                && Bus.GLOBAL.post(new ProjectileImpactEvent((Projectile) (Object) this, treffer)).isCanceled()) {
            ci.cancel();
        }
    }
}
