/*
 * Hooks the end of the result slot's checkTakeAchievements, so that after the game has handled
 * taking a crafted stack, an item-crafted event goes to the global bus with the player, the stack
 * and the crafting grid.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst wie NeoForge {@code PlayerEvent.ItemCraftedEvent} aus, wenn der Spieler ein Ergebnis aus
 *  dem Handwerksfeld nimmt ({@code checkTakeAchievements}), mit dem Stapel und dem Handwerksfeld. */
@Mixin(ResultSlot.class)
public abstract class ErgebnisSlotMixin {
    @Shadow @Final private Player player;
    @Shadow @Final private CraftingContainer craftSlots;

    @Inject(method = "checkTakeAchievements", at = @At("TAIL"))
    private void neofab$hergestellt(ItemStack stapel, CallbackInfo info) {
        // The listener check comes first, so no event object is built when nobody listens, and the
        // event's outcome is ignored.
        if (Bus.GLOBAL.hat(PlayerEvent.ItemCraftedEvent.class)) {
            Bus.GLOBAL.post(new PlayerEvent.ItemCraftedEvent(player, stapel, craftSlots));
        }
    }
}
