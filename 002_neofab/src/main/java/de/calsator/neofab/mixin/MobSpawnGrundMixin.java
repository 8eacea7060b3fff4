package de.calsator.neofab.mixin;

import de.calsator.neofab.Anhang;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Merkt sich beim Erscheinen eines Mobs ({@code finalizeSpawn}) den Grund, den NeoForges
 *  {@code getSpawnType} liefert ({@link Anhang#spawnGrund}). */
@Mixin(Mob.class)
public abstract class MobSpawnGrundMixin {
    @ModifyVariable(method = "finalizeSpawn", at = @At("HEAD"), argsOnly = true)
    private EntitySpawnReason neofab$spawnGrund(EntitySpawnReason grund) {
        Anhang.setSpawnGrund(this, grund);
        return grund;
    }
}
