/*
 * Posts ClientResourceLoadFinishedEvent with true after the first resource load finishes, and with
 * false after each resource-pack reload.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.ClientResourceLoadFinishedEvent;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class KlientRessourcenMixin {
    @Inject(method = "onResourceLoadFinished", at = @At("TAIL"))
    private void neofab$erstGeladen(CallbackInfo info) {
        Bus.GLOBAL.post(new ClientResourceLoadFinishedEvent(true));
    }

    /**
     * The reload's future is chained instead of posting at once, so the event fires only after
     * reloading completes. Passing Minecraft as the executor runs the post on the client's main
     * thread.
     */
    @ModifyReturnValue(method = "reloadResourcePacks(ZLnet/minecraft/client/Minecraft$GameLoadCookie;)Ljava/util/concurrent/CompletableFuture;", at = @At("RETURN"))
    private CompletableFuture<Void> neofab$neuGeladen(CompletableFuture<Void> ergebnis) {
        Minecraft minecraft = (Minecraft) (Object) this;
        return ergebnis.thenRunAsync(() -> Bus.GLOBAL.post(new ClientResourceLoadFinishedEvent(false)), minecraft);
    }
}
