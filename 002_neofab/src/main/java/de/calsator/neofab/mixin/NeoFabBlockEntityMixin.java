package de.calsator.neofab.mixin;

import de.calsator.neofab.NeoFabBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Jede Blockentität trägt NeoForges Lade-Haken, die NeoFab ruft, wenn ihr Chunk lädt oder entlädt. */
@Mixin(BlockEntity.class)
public abstract class NeoFabBlockEntityMixin implements NeoFabBlockEntity {
}
