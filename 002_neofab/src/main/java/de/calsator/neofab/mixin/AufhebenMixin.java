package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/** Löst wie NeoForge {@code ItemEntityPickupEvent.Post} aus, wenn ein Spieler beim Berühren
 *  ({@code playerTouch}) etwas von der Gegenstands-Entität aufgehoben hat, mit dem Stapel davor. */
@Mixin(ItemEntity.class)
public abstract class AufhebenMixin {
    @WrapMethod(method = "playerTouch")
    private void neofab$aufheben(Player spieler, Operation<Void> original) {
        var gegenstand = (ItemEntity) (Object) this;
        var vorher = gegenstand.getItem().copy();
        original.call(spieler);
        // Aufgehoben ist, was von dem Stapel fehlt; ohne Änderung bleibt das Ereignis aus.
        if (!vorher.isEmpty() && gegenstand.getItem().getCount() < vorher.getCount()
                && Bus.GLOBAL.hat(ItemEntityPickupEvent.Post.class)) {
            Bus.GLOBAL.post(new ItemEntityPickupEvent.Post(spieler, gegenstand, vorher));
        }
    }
}
