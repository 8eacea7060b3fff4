/*
 * Requests that a water quest key be tracked or untracked, sending the key string followed by the
 * flag.
 */
package com.ixnovik.survival.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Requests tracking or untracking of the water quest with the given key. */
public record WaterQuestTrackPayload(String key,boolean tracked) implements CustomPacketPayload {
	public static final Type<WaterQuestTrackPayload> TYPE=new Type<>(Identifier.fromNamespaceAndPath("b7_survival","water_quest_track"));
	public static final StreamCodec<RegistryFriendlyByteBuf,WaterQuestTrackPayload> STREAM_CODEC=new StreamCodec<>(){
		// Keys longer than 160 characters are refused when read, and encode uses the same cap, so
		// both ends agree on the limit; the boolean follows the key.
		public WaterQuestTrackPayload decode(RegistryFriendlyByteBuf buffer){return new WaterQuestTrackPayload(buffer.readUtf(160),buffer.readBoolean());}
		public void encode(RegistryFriendlyByteBuf buffer,WaterQuestTrackPayload value){buffer.writeUtf(value.key,160);buffer.writeBoolean(value.tracked);}
	};
	public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
