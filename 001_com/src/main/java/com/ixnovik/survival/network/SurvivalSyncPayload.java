/*
 * Carries one snapshot of survival values as a custom payload: a revision, sixteen float gauges,
 * up to 32 active statuses and two injury presentation values. The stream codec writes and reads
 * these in one fixed order, so decode must mirror encode field for field. Every instance, decoded
 * or built locally, passes through the compact constructor, which enforces the injury rules and
 * copies the status list.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.data.ActiveStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SurvivalSyncPayload(long revision, float hydration, float maxHydration, float stamina, float maxStamina, float fullness, float maxFullness, float bodyTemperature, float environmentTemperature, float wetness, float healReserve, float radiation, float smell, float armor, float heatProtection, float coldProtection, float weight, List<ActiveStatus> statuses, int injuryWorkTicks, int injuryTreatmentRate) implements CustomPacketPayload {
	public static final String VERSION="3";
	public static final Type<SurvivalSyncPayload> TYPE=new Type<>(Identifier.fromNamespaceAndPath("b7_survival","survival_delta"));
	public static final StreamCodec<RegistryFriendlyByteBuf,SurvivalSyncPayload> STREAM_CODEC=new StreamCodec<>(){
		public SurvivalSyncPayload decode(RegistryFriendlyByteBuf buffer){
			long revision=buffer.readVarLong();
			// Reads the sixteen floats in the order encode writes them, hydration first and weight
			// last; v[0] to v[15] map back onto the record components in that same order.
			float[] v={buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat(),buffer.readFloat()};
			// The count is bounded before the list is allocated, so a negative varint or a value
			// above 32 fails the decode and never sizes the list.
			int size=buffer.readVarInt(); if(size<0||size>32) throw new IllegalArgumentException("Invalid DTC status count "+size);
			var statuses=new ArrayList<ActiveStatus>(size);
			for(int i=0;i<size;i++) statuses.add(new ActiveStatus(buffer.readIdentifier(),buffer.readVarInt(),buffer.readVarInt()));
			// The two injury varints follow the status entries on the wire, and because decoding
			// ends in the canonical constructor, out-of-range injury values throw here as well.
			return new SurvivalSyncPayload(revision,v[0],v[1],v[2],v[3],v[4],v[5],v[6],v[7],v[8],v[9],v[10],v[11],v[12],v[13],v[14],v[15],statuses,buffer.readVarInt(),buffer.readVarInt());
		}
		public void encode(RegistryFriendlyByteBuf buffer,SurvivalSyncPayload value){
			buffer.writeVarLong(value.revision);
			for(float item:new float[]{value.hydration,value.maxHydration,value.stamina,value.maxStamina,value.fullness,value.maxFullness,value.bodyTemperature,value.environmentTemperature,value.wetness,value.healReserve,value.radiation,value.smell,value.armor,value.heatProtection,value.coldProtection,value.weight}) buffer.writeFloat(item);
			// Checked before any status is written, so the count prefix never exceeds the 32 that
			// decode accepts.
			if(value.statuses.size()>32) throw new IllegalArgumentException("Too many DTC statuses");
			buffer.writeVarInt(value.statuses.size()); for(var status:value.statuses){buffer.writeIdentifier(status.id());buffer.writeVarInt(status.remainingTicks());buffer.writeVarInt(status.amplifier());}
			buffer.writeVarInt(value.injuryWorkTicks);buffer.writeVarInt(value.injuryTreatmentRate);
		}
	};
	/**
	 * Delegates with 0 work ticks and rate 1, the only pairing allowed when there are no work
	 * ticks; for example (0,3) is rejected, while (1200,3) passes because 1200 lies within 0 to
	 * 144000 and 3 is an allowed rate.
	 */
	public SurvivalSyncPayload(long revision,float hydration,float maxHydration,float stamina,float maxStamina,float fullness,float maxFullness,float bodyTemperature,float environmentTemperature,float wetness,float healReserve,float radiation,float smell,float armor,float heatProtection,float coldProtection,float weight,List<ActiveStatus> statuses){this(revision,hydration,maxHydration,stamina,maxStamina,fullness,maxFullness,bodyTemperature,environmentTemperature,wetness,healReserve,radiation,smell,armor,heatProtection,coldProtection,weight,statuses,0,1);}
	/** Treatment rate must be 1, 3 or 4; no work ticks only with rate 1. */
	public SurvivalSyncPayload{if(injuryWorkTicks<0||injuryWorkTicks>144000||injuryTreatmentRate!=1&&injuryTreatmentRate!=3&&injuryTreatmentRate!=4||injuryWorkTicks==0&&injuryTreatmentRate!=1) throw new IllegalArgumentException("Invalid injury presentation");List<ActiveStatus> snapshot=List.copyOf(statuses);if(snapshot.size()>32) throw new IllegalArgumentException("Too many DTC statuses");statuses=snapshot;}
	public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
