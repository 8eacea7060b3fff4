package de.calsator.neofab.mixin;

import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;

/** Wie {@link UmformenZiele} für die Zielklasse aus {@code Umformen.ZIELE}, die es nur auf dem Client gibt. */
@Mixin(ItemInHandRenderer.class)
public abstract class UmformenZieleKlient {
}
