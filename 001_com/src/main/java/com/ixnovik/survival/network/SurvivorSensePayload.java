/*
 * Defines an empty request payload: it carries no fields, so its codec writes nothing and decoding
 * always yields one shared instance, leaving the type identifier as the only thing that tells the
 * receiver what was sent.
 */
package com.ixnovik.survival.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client request for a survivor sense scan. */
public record SurvivorSensePayload() implements CustomPacketPayload {
	public static final Type<SurvivorSensePayload> TYPE=new Type<>(Identifier.fromNamespaceAndPath("b7_survival","survivor_sense"));
	public static final StreamCodec<RegistryFriendlyByteBuf,SurvivorSensePayload> STREAM_CODEC=StreamCodec.unit(new SurvivorSensePayload());
	public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
