package de.calsator.neofab.mixin;

import de.calsator.neofab.NeoFabEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** Jede Entität trägt NeoForges Lebenszyklus-Haken, die NeoFab beim Betreten und Verlassen einer Welt ruft. */
@Mixin(Entity.class)
public abstract class NeoFabEntityMixin implements NeoFabEntity {
}
