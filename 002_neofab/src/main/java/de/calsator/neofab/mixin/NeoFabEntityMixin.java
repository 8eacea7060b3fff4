package de.calsator.neofab.mixin;

import de.calsator.neofab.Anhang;
import de.calsator.neofab.NeoFabEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** Jede Entität trägt NeoForges Lebenszyklus-Haken, die NeoFab beim Betreten und Verlassen einer Welt ruft,
 *  und NeoForges {@code getPersistentData}: NeoFabs Anhang {@code PERSISTENT}, den Fabric mit der Entität speichert. */
@Mixin(Entity.class)
public abstract class NeoFabEntityMixin implements NeoFabEntity {
    @Override
    public CompoundTag getPersistentData() {
        return Anhang.persistent(this);
    }
}
