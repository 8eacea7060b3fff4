package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.GrindstoneEvent;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst wie NeoForge {@code GrindstoneEvent.OnPlaceItem} aus, wenn am Schleifstein ein Gegenstand einliegt und er sein
 *  Ergebnis berechnet ({@code createResult}), mit oberem und unterem Gegenstand: abgebrochen bleibt das Ergebnis leer,
 *  mit einer Ausgabe gilt sie, sonst rechnet der Schleifstein selbst. */
@Mixin(GrindstoneMenu.class)
public abstract class SchleifsteinMixin {
    @Shadow @Final private Container resultSlots;
    @Shadow @Final private Container repairSlots;

    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void neofab$schleifstein(CallbackInfo info) {
        var oben = repairSlots.getItem(0);
        var unten = repairSlots.getItem(1);
        if (oben.isEmpty() && unten.isEmpty() || !Bus.GLOBAL.hat(GrindstoneEvent.OnPlaceItem.class)) return;
        var ereignis = Bus.GLOBAL.post(new GrindstoneEvent.OnPlaceItem(oben, unten, 0));
        if (!ereignis.isCanceled() && ereignis.getOutput().isEmpty()) return;
        resultSlots.setItem(0, ereignis.isCanceled() ? ItemStack.EMPTY : ereignis.getOutput());
        info.cancel();
    }
}
