/*
 * Posts ViewportEvent.ComputeCameraAngles once the camera is set up for a frame and turns the camera
 * to the yaw and pitch its listeners leave. The stand-in's camera has no roll, so a roll set on the
 * event is not applied.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.ViewportEvent;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst {@link ViewportEvent.ComputeCameraAngles} am Ende von {@link Camera#setup} aus und
 *  übernimmt die Winkel, die die Zuhörer setzen. */
@Mixin(Camera.class)
public abstract class KameraMixin {
    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    public abstract float getYRot();

    @Shadow
    public abstract float getXRot();

    @Inject(method = "setup", at = @At("TAIL"))
    private void neofab$winkel(Level welt, Entity entitaet, boolean abgesetzt, boolean umgekehrt, float teilTick,
                               CallbackInfo ci) {
        if (!Bus.GLOBAL.hat(ViewportEvent.ComputeCameraAngles.class)) return;
        var ev = Bus.GLOBAL.post(new ViewportEvent.ComputeCameraAngles((Camera) (Object) this, teilTick,
                getYRot(), getXRot(), 0.0F));
        setRotation(ev.getYaw(), ev.getPitch());
    }
}
