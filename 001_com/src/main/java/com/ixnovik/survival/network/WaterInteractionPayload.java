/*
 * Asks for a water interaction with one hand, sending the hand as a single boolean rather than an
 * enum ordinal.
 */
package com.ixnovik.survival.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

/** Client request for a water interaction with the given hand. */
public record WaterInteractionPayload(InteractionHand hand) implements CustomPacketPayload {
	public static final Type<WaterInteractionPayload> TYPE=new Type<>(Identifier.fromNamespaceAndPath("b7_survival","water_interaction"));
	public static final StreamCodec<RegistryFriendlyByteBuf,WaterInteractionPayload> STREAM_CODEC=new StreamCodec<>(){
		// true selects OFF_HAND and false MAIN_HAND, so only those two hand values can come off
		// the wire.
		public WaterInteractionPayload decode(RegistryFriendlyByteBuf buffer){return new WaterInteractionPayload(buffer.readBoolean()?InteractionHand.OFF_HAND:InteractionHand.MAIN_HAND);}
		// Any hand other than OFF_HAND, null included, is written as false and arrives as
		// MAIN_HAND.
		public void encode(RegistryFriendlyByteBuf buffer,WaterInteractionPayload value){buffer.writeBoolean(value.hand==InteractionHand.OFF_HAND);}
	};
	public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
