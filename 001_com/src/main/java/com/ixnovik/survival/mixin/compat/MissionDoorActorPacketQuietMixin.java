/*
 * Wraps the first ClientboundSoundPacket construction in the settlements door service's
 * playActorOnlyDoorSound and builds the packet with a volume from
 * ActorDoorPacketQuietNoise.volume. That call receives the player, level and door position taken
 * from the method's arguments. Because the mixin is @Pseudo with remapping off, the target class
 * is matched by name at runtime. require, expect and allow of 1 demand exactly one matching
 * constructor site.
 */
package com.ixnovik.survival.mixin.compat;

import com.ixnovik.survival.engine.ActorDoorPacketQuietNoise;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the volume of the actor-only door sound packet with the one computed by
 * {@link ActorDoorPacketQuietNoise}, keeping the original volume if that computation fails. A
 * thread-local guard leaves nested packet creation untouched.
 */
@Pseudo
@Mixin(targets = "de.sevendaystocraft.settlements.runtime.interaction.DoorInteractionService", remap = false)
abstract class MissionDoorActorPacketQuietMixin {

    /**
     * True only while a wrapped construction is running on this thread. A construction reached
     * while it is true passes straight to the original.
     */
    @Unique
    private static final ThreadLocal<Boolean> dtc$quietMissionActorPacketEmission = new ThreadLocal<>();

    @WrapOperation(method = "playActorOnlyDoorSound(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Z)V",
            at = @At(value = "NEW",
                    target = "(Lnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;DDDFFJ)Lnet/minecraft/network/protocol/game/ClientboundSoundPacket;",
                    ordinal = 0, remap = false),
            remap = false, require = 1, expect = 1, allow = 1)
    private static ClientboundSoundPacket dtc$quietActorPacket(
            Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
            float volume, float pitch, long seed,
            Operation<ClientboundSoundPacket> original,
            @Local(argsOnly = true, index = 0) ServerPlayer player,
            @Local(argsOnly = true, index = 1) ServerLevel level,
            @Local(argsOnly = true, index = 2) BlockPos actorDoorBase) {
        // If computing the volume leads back into this wrapped construction, the nested one keeps
        // its original arguments, so the volume calculation cannot recurse into itself.
        if (Boolean.TRUE.equals(dtc$quietMissionActorPacketEmission.get())) {
            return original.call(sound, source, x, y, z, volume, pitch, seed);
        }
        dtc$quietMissionActorPacketEmission.set(true);
        try {
            float packetVolume;
            try {
                packetVolume = ActorDoorPacketQuietNoise.volume(player, level, actorDoorBase,
                        sound, source, x, y, z, volume, pitch);
            } catch (RuntimeException ignored) {
                packetVolume = volume;
            }
            return original.call(sound, source, x, y, z, packetVolume, pitch, seed);
        } finally {
            // finally clears the thread's entry even when the original call throws, and remove
            // drops the entry entirely rather than leaving false behind.
            dtc$quietMissionActorPacketEmission.remove();
        }
    }
}
