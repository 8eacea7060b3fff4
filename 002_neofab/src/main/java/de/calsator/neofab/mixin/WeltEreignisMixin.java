/*
 * Wraps three Level methods. Each playSeededSound overload first checks Bus.GLOBAL.hat for its
 * sound event type, and without it calls the original unchanged. With it, the overload posts the
 * event through EventHooks, plays nothing if the event is cancelled, and otherwise calls the
 * original with the volume the event returns. Every three-argument setBlock call goes through
 * CommonHooks.onSetBlock, with no event check.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.calsator.neofab.neoforge.event.PlayLevelSoundEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/** Löst an {@link Level} wie NeoForge {@code PlayLevelSoundEvent} aus, wo ein Geräusch an einer Stelle oder an
 *  einer Entität erklingt (abgebrochen erklingt es nicht, sonst mit der Lautstärke des Ereignisses), und hält
 *  während einer Platzierung fest, welche Blöcke {@code setBlock} setzt ({@code CommonHooks.onSetBlock}). */
@Mixin(Level.class)
public abstract class WeltEreignisMixin {

    /**
     * The full descriptor picks the coordinate overload, since Level has more than one
     * playSeededSound.
     */
    @WrapMethod(method = "playSeededSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/core/Holder;"
            + "Lnet/minecraft/sounds/SoundSource;FFJ)V")
    private void neofab$klangAnStelle(Entity ausser, double x, double y, double z, Holder<SoundEvent> klang,
                                      SoundSource quelle, float lautstaerke, float tonhoehe, long saat,
                                      Operation<Void> original) {
        if (!Bus.GLOBAL.hat(PlayLevelSoundEvent.AtPosition.class)) {
            original.call(ausser, x, y, z, klang, quelle, lautstaerke, tonhoehe, saat);
            return;
        }
        // The event gets position, level, sound, source, volume and pitch. The excluded entity and
        // the seed never reach it.
        var ev = EventHooks.onPlaySoundAtPosition(new Vec3(x, y, z), (Level) (Object) this, klang, quelle,
                lautstaerke, tonhoehe);
        // Only the volume comes from the event. Pitch, seed and excluded entity keep the caller's
        // values.
        if (!ev.isCanceled()) original.call(ausser, x, y, z, klang, quelle, ev.getNewVolume(), tonhoehe, saat);
    }

    @WrapMethod(method = "playSeededSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;"
            + "Lnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V")
    private void neofab$klangAnEntitaet(Entity ausser, Entity entitaet, Holder<SoundEvent> klang, SoundSource quelle,
                                        float lautstaerke, float tonhoehe, long saat, Operation<Void> original) {
        if (!Bus.GLOBAL.hat(PlayLevelSoundEvent.AtEntity.class)) {
            original.call(ausser, entitaet, klang, quelle, lautstaerke, tonhoehe, saat);
            return;
        }
        // The event gets the entity the sound plays at, not the excluded one, and no level.
        var ev = EventHooks.onPlaySoundAtEntity(entitaet, klang, quelle, lautstaerke, tonhoehe);
        if (!ev.isCanceled()) original.call(ausser, entitaet, klang, quelle, ev.getNewVolume(), tonhoehe, saat);
    }

    /**
     * The descriptor selects the overload taking position, state and flags.
     */
    @WrapMethod(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z")
    private boolean neofab$setzen(BlockPos pos, BlockState zustand, int flags, Operation<Boolean> original) {
        // The block is set only if onSetBlock calls the supplier, and setBlock's boolean is
        // whatever onSetBlock returns.
        return CommonHooks.onSetBlock((Level) (Object) this, pos, () -> original.call(pos, zustand, flags));
    }
}
