/*
 * Sends one trail radar view tagged with an owner, a session and a positive revision, or a reset
 * that must carry TrailRadarApi.View.EMPTY. The codec flattens the view into phase, remaining
 * ticks, dimension and markers, and rebuilds a View from those parts on decode. Because decode
 * ends in the canonical constructor, a received reset with a non-empty view, or a revision of zero
 * or below, is refused just like a locally built one.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import de.ixvenia.dtccore.api.TrailRadarApi;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Trail radar reading for one owner and session; a reset carries the empty view. */
public record TrailReadingPayload(UUID owner,UUID session,long revision,boolean reset,TrailRadarApi.View view) implements CustomPacketPayload {
	public static final Type<TrailReadingPayload> TYPE=new Type<>(DtcSurvivalMod.id("trail_reading"));
	public static final StreamCodec<RegistryFriendlyByteBuf,TrailReadingPayload> STREAM_CODEC=new StreamCodec<>(){
		public TrailReadingPayload decode(RegistryFriendlyByteBuf buffer){
			// The marker count is bounded to 0 through 16 before the list is allocated; the
			// dimension and marker species strings are capped at 128 characters on both sides.
			var identity=buffer.readUUID();var raidSession=buffer.readUUID();var raidRevision=buffer.readVarLong();var reset=buffer.readBoolean();var phase=buffer.readEnum(TrailRadarApi.Phase.class);var remaining=buffer.readVarInt();var dimension=buffer.readUtf(128);int count=buffer.readVarInt();if(count<0||count>16) throw new IllegalArgumentException("oversized trail update");var markers=new ArrayList<TrailRadarApi.Marker>(count);
			for(int i=0;i<count;i++) markers.add(new TrailRadarApi.Marker(buffer.readUUID(),buffer.readUtf(128),buffer.readDouble(),buffer.readDouble(),buffer.readDouble()));
			return new TrailReadingPayload(identity,raidSession,raidRevision,reset,new TrailRadarApi.View(phase,remaining,dimension,markers));
		}
		public void encode(RegistryFriendlyByteBuf buffer,TrailReadingPayload payload){
			buffer.writeUUID(payload.owner);buffer.writeUUID(payload.session);buffer.writeVarLong(payload.revision);buffer.writeBoolean(payload.reset);buffer.writeEnum(payload.view.phase());buffer.writeVarInt(payload.view.remainingTicks());buffer.writeUtf(payload.view.dimension(),128);buffer.writeVarInt(payload.view.markers().size());
			for(var marker:payload.view.markers()){buffer.writeUUID(marker.id());buffer.writeUtf(marker.species(),128);buffer.writeDouble(marker.x());buffer.writeDouble(marker.y());buffer.writeDouble(marker.z());}
		}
	};
	public TrailReadingPayload{
		// A null owner, session or view throws NullPointerException before the sequence check
		// reads view.
		owner=Objects.requireNonNull(owner);session=Objects.requireNonNull(session);view=Objects.requireNonNull(view);
		if(revision<=0||reset&&!view.equals(TrailRadarApi.View.EMPTY)) throw new IllegalArgumentException("invalid trail sequence");
	}
	public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
