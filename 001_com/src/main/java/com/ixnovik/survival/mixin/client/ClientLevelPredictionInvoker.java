/*
 * Invoker that lets client code call ClientLevel's getBlockStatePredictionHandler through a cast
 * to this interface.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ClientLevel.class)
public interface ClientLevelPredictionInvoker {
	@Invoker("getBlockStatePredictionHandler")
	BlockStatePredictionHandler dtc$getBlockStatePredictionHandler();
}
