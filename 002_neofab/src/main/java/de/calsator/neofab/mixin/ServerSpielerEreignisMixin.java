/*
 * Fires server-side player events by wrapping four ServerPlayer methods. drop fires ItemTossEvent
 * after the original has created the item entity, so listeners see the real entity. setGameMode
 * fires PlayerChangeGameModeEvent before the original, letting listeners cancel the change or swap
 * the target mode. openMenu fires PlayerContainerEvent.Open with the menu it opened, and
 * doCloseContainer fires PlayerContainerEvent.Close with the menu that is about to close. All keep
 * the original behaviour when Bus.GLOBAL.hat does not report the event type.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.item.ItemTossEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;

/** Löst serverseitige Spielerereignisse an {@link ServerPlayer} aus: das Wegwerfen
 *  eines Gegenstands und das Ändern des Spielmodus. */
@Mixin(ServerPlayer.class)
public abstract class ServerSpielerEreignisMixin {

    /** Löst nach dem Erzeugen des {@link ItemEntity} {@code ItemTossEvent} aus;
     *  bei Abbruch wird die Entität entfernt und null geliefert. */
    @WrapMethod(method = "drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;")
    private ItemEntity neofab$wurf(ItemStack stapel, boolean akzeptiertAlles, boolean beinhaltetTossUUID,
                                   Operation<ItemEntity> original) {
        // The original runs first, so the entity exists when the event is posted. A null result
        // posts nothing and is returned as is.
        ItemEntity item = original.call(stapel, akzeptiertAlles, beinhaltetTossUUID);
        if (item != null && Bus.GLOBAL.hat(ItemTossEvent.class)) {
            if (Bus.GLOBAL.post(new ItemTossEvent(item, (ServerPlayer) (Object) this)).isCanceled()) {
                // discard removes the already-created entity from the world, and the caller then
                // receives null instead of it.
                item.discard();
                return null;
            }
        }
        return item;
    }

    /** Löst {@code PlayerChangeGameModeEvent} aus; bei Abbruch wird
     *  der Modus nicht geändert (liefert false), sonst wird der im Ereignis
     *  gewählte Modus gesetzt. */
    @WrapMethod(method = "setGameMode")
    private boolean neofab$modus(GameType modus, Operation<Boolean> original) {
        if (!Bus.GLOBAL.hat(PlayerEvent.PlayerChangeGameModeEvent.class)) return original.call(modus);
        ServerPlayer spieler = (ServerPlayer) (Object) this;
        PlayerEvent.PlayerChangeGameModeEvent ev = Bus.GLOBAL.post(
                new PlayerEvent.PlayerChangeGameModeEvent(spieler, spieler.gameMode(), modus));
        if (ev.isCanceled()) return false;
        // The event's mode replaces the requested one. For example, a request for CREATIVE that a
        // listener changes to SPECTATOR calls the original with SPECTATOR and returns its result.
        return original.call(ev.getNewGameMode());
    }

    /** Löst nach dem Öffnen eines Menüs {@code PlayerContainerEvent.Open} mit dem neuen Menü aus. */
    @WrapMethod(method = "openMenu(Lnet/minecraft/world/MenuProvider;)Ljava/util/OptionalInt;")
    private OptionalInt neofab$oeffnen(MenuProvider anbieter, Operation<OptionalInt> original) {
        OptionalInt kennung = original.call(anbieter);
        ServerPlayer spieler = (ServerPlayer) (Object) this;
        if (kennung.isPresent() && Bus.GLOBAL.hat(PlayerContainerEvent.Open.class)) {
            Bus.GLOBAL.post(new PlayerContainerEvent.Open(spieler, spieler.containerMenu));
        }
        return kennung;
    }

    /** Löst vor dem Schließen {@code PlayerContainerEvent.Close} mit dem schließenden Menü aus. */
    @WrapMethod(method = "doCloseContainer")
    private void neofab$schliessen(Operation<Void> original) {
        ServerPlayer spieler = (ServerPlayer) (Object) this;
        if (Bus.GLOBAL.hat(PlayerContainerEvent.Close.class)) {
            Bus.GLOBAL.post(new PlayerContainerEvent.Close(spieler, spieler.containerMenu));
        }
        original.call();
    }
}
