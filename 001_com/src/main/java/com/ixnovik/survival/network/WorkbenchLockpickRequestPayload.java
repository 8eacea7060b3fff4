/*
 * Carries one workbench order whose action is the QUEUE, CANCEL or TAKE code. The codec writes
 * eight fields in a fixed order, and decode rebuilds through the canonical constructor, so every
 * received order is checked against the same field rules as a local one.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client workbench order: queue, cancel or take. */
public record WorkbenchLockpickRequestPayload(int containerId,UUID nonce,long revision,long serial,int action,UUID job,int slot,int amount) implements CustomPacketPayload {
	public static final UUID NONE=new UUID(0,0);
	public static final int QUEUE=1,CANCEL=2,TAKE=3;
	public static final Type<WorkbenchLockpickRequestPayload> TYPE=new Type<>(DtcSurvivalMod.id("workbench_order"));
	public static final StreamCodec<RegistryFriendlyByteBuf,WorkbenchLockpickRequestPayload> STREAM_CODEC=new StreamCodec<>(){
		public WorkbenchLockpickRequestPayload decode(RegistryFriendlyByteBuf b){
			return new WorkbenchLockpickRequestPayload(b.readVarInt(),b.readUUID(),b.readVarLong(),b.readVarLong(),b.readVarInt(),b.readUUID(),b.readVarInt(),b.readVarInt());
		}
		public void encode(RegistryFriendlyByteBuf b,WorkbenchLockpickRequestPayload r){
			b.writeVarInt(r.containerId);b.writeUUID(r.nonce);b.writeVarLong(r.revision);b.writeVarLong(r.serial);
			b.writeVarInt(r.action);b.writeUUID(r.job);b.writeVarInt(r.slot);b.writeVarInt(r.amount);
		}
	};
	public WorkbenchLockpickRequestPayload{
		// Common checks: container id 0 through 32767, a non-null nonce other than NONE, revision
		// and serial of at least 1, and a non-null job.
		if(containerId<0||containerId>32767||nonce==null||nonce.equals(NONE)||revision<1||serial<1||job==null
				||action!=QUEUE&&action!=CANCEL&&action!=TAKE) throw new IllegalArgumentException("Invalid workbench request");
		// QUEUE needs job NONE, slot -1 and amount 1 through 64; CANCEL needs a job other than
		// NONE, slot -1 and amount 0; TAKE needs job NONE, slot 0 through 5 and amount 1 through
		// 64. For example TAKE with slot 6 or QUEUE with amount 0 throws.
		if(action==QUEUE&&(!job.equals(NONE)||slot!=-1||amount<1||amount>64)||action==CANCEL&&(job.equals(NONE)||slot!=-1||amount!=0)||
				action==TAKE&&(!job.equals(NONE)||slot<0||slot>5||amount<1||amount>64)) throw new IllegalArgumentException("Invalid workbench action fields");
	}
	public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
