/*
 * Carries the hits of a sense scan, each with a position, an item id string, a container flag, an
 * entity id and an optional name. The constructor keeps only the first MAX_HITS entries, while the
 * decoder rejects any larger count outright. The decoder and Hit's constructor both use
 * validEntity, so the container and entity id rule holds for every hit however it is created.
 */
package com.ixnovik.survival.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Survivor sense scan result; holds at most {@link #MAX_HITS} hits. */
public record SurvivorSenseResultPayload(List<Hit> hits) implements CustomPacketPayload {
	public static final String VERSION="3";
	public static final int MAX_HITS=16;
	/** Marks a hit without an entity. */
	public static final int NO_ENTITY=-1;
	private static final int MAX_ID=256;
	public static final Type<SurvivorSenseResultPayload> TYPE=new Type<>(Identifier.fromNamespaceAndPath("b7_survival","survivor_sense_result"));
	public static final StreamCodec<RegistryFriendlyByteBuf,SurvivorSenseResultPayload> STREAM_CODEC=new StreamCodec<>(){
		public SurvivorSenseResultPayload decode(RegistryFriendlyByteBuf buffer){
			int count=buffer.readVarInt();
			// DecoderException rather than IllegalArgumentException marks this as a malformed
			// packet; the count is checked before the list is sized.
			if(count<0||count>MAX_HITS) throw new DecoderException("survivor sense hits: "+count);
			var hits=new ArrayList<Hit>(count);
			for(int i=0;i<count;i++){
				double x=buffer.readDouble(),y=buffer.readDouble(),z=buffer.readDouble();String item=buffer.readUtf(MAX_ID);boolean container=buffer.readBoolean();int entityId=buffer.readVarInt();
				if(!validEntity(container,entityId)) throw new DecoderException("survivor sense entity id: "+entityId+(container?" (container)":""));
				// The optional name is read last, after the entity check, matching the order
				// encode writes each hit.
				hits.add(new Hit(x,y,z,item,container,entityId,ComponentSerialization.OPTIONAL_STREAM_CODEC.decode(buffer)));
			}
			return new SurvivorSenseResultPayload(hits);
		}
		public void encode(RegistryFriendlyByteBuf buffer,SurvivorSenseResultPayload value){
			buffer.writeVarInt(value.hits.size());for(var h:value.hits){buffer.writeDouble(h.x());buffer.writeDouble(h.y());buffer.writeDouble(h.z());buffer.writeUtf(h.item(),MAX_ID);buffer.writeBoolean(h.container());buffer.writeVarInt(h.entityId());ComponentSerialization.OPTIONAL_STREAM_CODEC.encode(buffer,h.name());}
		}
	};
	/**
	 * Example: a list of 20 hits is cut to its first 16 through subList and then copied, so later
	 * changes to the caller's list do not reach the payload.
	 */
	public SurvivorSenseResultPayload{hits=List.copyOf(hits.size()>MAX_HITS?hits.subList(0,MAX_HITS):hits);}
	/**
	 * Container hits must use NO_ENTITY; other hits accept NO_ENTITY or any non-negative id, so
	 * entity id 5 fails with container true, while -1 or 5 without container pass.
	 */
	static boolean validEntity(boolean container,int entityId){return container?entityId==NO_ENTITY:entityId>=NO_ENTITY;}
	public Type<? extends CustomPacketPayload> type(){return TYPE;}
	/** entityId is -1 for container hits. */
	public record Hit(double x,double y,double z,String item,boolean container,int entityId,Optional<Component> name){
		public Hit{if(!validEntity(container,entityId)) throw new IllegalArgumentException("survivor sense entity id: "+entityId+(container?" (container)":""));name=name==null?Optional.empty():name;}
		public Hit(double x,double y,double z,String item,boolean container,Optional<Component> name){this(x,y,z,item,container,NO_ENTITY,name);}
		/** Hit without an entity or name. */
		public Hit(double x,double y,double z,String item,boolean container){this(x,y,z,item,container,NO_ENTITY,Optional.empty());}
	}
}
