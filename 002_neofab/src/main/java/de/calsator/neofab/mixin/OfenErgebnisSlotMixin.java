package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst wie NeoForge {@code PlayerEvent.ItemSmeltedEvent} aus, wenn der Spieler ein Ergebnis aus dem
 *  Ofen nimmt ({@code checkTakeAchievements}), mit dem Stapel und der entnommenen Anzahl, bevor der
 *  Slot sie zurücksetzt. */
@Mixin(targets = "net.minecraft.world.inventory.FurnaceResultSlot")
public abstract class OfenErgebnisSlotMixin {
    @Shadow @Final private Player player;
    @Shadow private int removeCount;

    @Inject(method = "checkTakeAchievements", at = @At("HEAD"))
    private void neofab$geschmolzen(ItemStack stapel, CallbackInfo info) {
        if (Bus.GLOBAL.hat(PlayerEvent.ItemSmeltedEvent.class)) {
            Bus.GLOBAL.post(new PlayerEvent.ItemSmeltedEvent(player, stapel, removeCount));
        }
    }
}
