package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.AnvilUpdateEvent;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst wie NeoForge {@code AnvilUpdateEvent} aus, wenn der Amboss sein Ergebnis berechnet ({@code createResult})
 *  und links etwas liegt, mit beiden Eingaben, dem Namen und dem Spieler: abgebrochen bleibt der Amboss leer (ohne
 *  Kosten), mit einer Ausgabe gilt sie mit den Kosten des Ereignisses, sonst rechnet der Amboss selbst. */
@Mixin(AnvilMenu.class)
public abstract class AmbossMixin extends ItemCombinerMenu {
    @Shadow private String itemName;

    private AmbossMixin() {
        super(null, 0, null, null);
    }

    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void neofab$amboss(CallbackInfo info) {
        var links = inputSlots.getItem(0);
        if (links.isEmpty() || !Bus.GLOBAL.hat(AnvilUpdateEvent.class)) return;
        var ereignis = Bus.GLOBAL.post(new AnvilUpdateEvent(links, inputSlots.getItem(1), itemName, 0, player));
        if (!ereignis.isCanceled() && ereignis.getOutput().isEmpty()) return;
        var amboss = (AnvilMenu) (Object) this;
        resultSlots.setItem(0, ereignis.isCanceled() ? ItemStack.EMPTY : ereignis.getOutput());
        amboss.setCost(ereignis.isCanceled() ? 0 : (int) ereignis.getCost());
        amboss.repairItemCountCost = 0;
        info.cancel();
    }
}
