/*
 * Fires two player events by wrapping Player methods, as NeoForge does at the same places.
 * giveExperiencePoints fires PlayerXpEvent.XpChange first: a cancelled event gives nothing, else
 * the original gets the amount the listeners left. getDestroySpeed fires PlayerEvent.BreakSpeed
 * with the original speed: a cancelled event gives -1 (no mining progress), else the new speed.
 * Both keep the original behaviour when Bus.GLOBAL.hat does not report the event type.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerXpEvent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/** Löst an {@link Player} {@code PlayerXpEvent.XpChange} und {@code PlayerEvent.BreakSpeed} aus. */
@Mixin(Player.class)
public abstract class SpielerEreignisMixin {

    @WrapMethod(method = "giveExperiencePoints")
    private void neofab$erfahrung(int menge, Operation<Void> original) {
        if (!Bus.GLOBAL.hat(PlayerXpEvent.XpChange.class)) {
            original.call(menge);
            return;
        }
        var ereignis = Bus.GLOBAL.post(new PlayerXpEvent.XpChange((Player) (Object) this, menge));
        if (!ereignis.isCanceled()) original.call(ereignis.getAmount());
    }

    @WrapMethod(method = "getDestroySpeed")
    private float neofab$abbau(BlockState zustand, Operation<Float> original) {
        float tempo = original.call(zustand);
        if (!Bus.GLOBAL.hat(PlayerEvent.BreakSpeed.class)) return tempo;
        var ereignis = Bus.GLOBAL.post(new PlayerEvent.BreakSpeed((Player) (Object) this, zustand, tempo, null));
        return ereignis.isCanceled() ? -1F : ereignis.getNewSpeed();
    }
}
