/*
 * Wires the sized workbench into the game. On registration events it adds the recipe type and
 * serializer and opens payload channel "2" in both directions. Client Request payloads go to
 * SizedWorkbenchService.handle. Server State payloads carry the player's points, a status and up
 * to MAX_QUOTES quotes back to the client. Container close, logout and server stop events are
 * passed to the service so it can drop its per-player or per-server state. The records here define
 * the exact field order on the wire, so writers and readers have to change together.
 */
package com.ixnovik.survival.station;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.registries.RegisterEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "b7_survival")
public final class SizedWorkbenchNetwork {
    public static final UUID NO_TICKET = new UUID(0L, 0L);
    /**
     * MAX_QUOTES is the upper bound the State decoder accepts for the quote count.
     */
    public static final int OPEN = -1, MAX_RECIPES = 6; static final int MAX_QUOTES=36;

    @SubscribeEvent public static void registerRecipe(RegisterEvent event){
        // Both registrations use the same SizedWorkbenchRecipe.ID, so the type and its serializer
        // share one identifier.
        event.register(Registries.RECIPE_TYPE,helper->helper.register(SizedWorkbenchRecipe.ID,SizedWorkbenchRecipe.TYPE));
        event.register(Registries.RECIPE_SERIALIZER,helper->helper.register(SizedWorkbenchRecipe.ID,SizedWorkbenchRecipe.SERIALIZER));
    }
    @SubscribeEvent public static void registerPackets(RegisterPayloadHandlersEvent event){
        // The channel is marked optional so connections are not refused when the other side lacks
        // it. A request is only handled when its context player is a ServerPlayer.
        event.registrar("2").optional().playToServer(Request.TYPE,Request.CODEC,(p,c)->{if(c.player() instanceof ServerPlayer s) SizedWorkbenchService.handle(s,p);})
                .playToClient(State.TYPE,State.CODEC);
    }
    @SubscribeEvent public static void close(PlayerContainerEvent.Close event){
        // The closed container is passed along so the service can tell which menu ended.
        if(event.getEntity() instanceof ServerPlayer p) SizedWorkbenchService.closed(p,event.getContainer());
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){
        if(event.getEntity() instanceof ServerPlayer p) SizedWorkbenchService.clear(p);
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){
        SizedWorkbenchService.clearServer(event.getServer());
    }

    public enum Status{READY,CRAFTED,LOCKED,MISSING,NO_SPACE,STALE,UNAVAILABLE}
    public record Quote(int quality,int requiredPoints,SizedWorkbenchRecipe.Place place,StationRecipes.View recipe){}
    /**
     * Fields are encoded as containerId, ticket, index, and the decoder reads them back in that
     * same order.
     */
    public record Request(int containerId,UUID ticket,int index)implements CustomPacketPayload{
        public static final Type<Request> TYPE=new Type<>(id("sized_workbench_request"));
        private static final StreamCodec<RegistryFriendlyByteBuf,Request> CODEC=StreamCodec.of(
                (b,r)->{b.writeVarInt(r.containerId());b.writeUUID(r.ticket());b.writeVarInt(r.index());},
                b->new Request(b.readVarInt(),b.readUUID(),b.readVarInt()));
        public Type<Request> type(){return TYPE;}}
    public record State(int containerId,UUID ticket,int points,Status status,List<Quote> quotes)implements CustomPacketPayload{
        public static final Type<State> TYPE=new Type<>(id("sized_workbench_state"));
        private static final StreamCodec<RegistryFriendlyByteBuf,State> CODEC=StreamCodec.of(
                (b,s)->{b.writeVarInt(s.containerId());b.writeUUID(s.ticket());b.writeVarInt(s.points());b.writeEnum(s.status());
                    // The quote count is written before the quotes. Each quote is quality,
                    // required points, place, then the recipe view, matching the reader below.
                    b.writeVarInt(s.quotes().size());for(Quote q:s.quotes()){b.writeVarInt(q.quality());b.writeVarInt(q.requiredPoints());b.writeEnum(q.place());StationRecipes.View.write(b,q.recipe());}},
                b->{int id=b.readVarInt();UUID t=b.readUUID();int pt=b.readVarInt();Status st=b.readEnum(Status.class);int n=b.readVarInt();
                    // A negative or oversized count is rejected before the list is allocated, so a
                    // bad packet cannot trigger a huge allocation.
                    if(n<0||n>MAX_QUOTES)throw new IllegalArgumentException("invalid workbench quote count");var q=new ArrayList<Quote>(n);
                    for(int i=0;i<n;i++)q.add(new Quote(b.readVarInt(),b.readVarInt(),b.readEnum(SizedWorkbenchRecipe.Place.class),StationRecipes.View.read(b)));
                    // List.copyOf makes the decoded quote list unmodifiable.
                    return new State(id,t,pt,st,List.copyOf(q));});
        public Type<State> type(){return TYPE;}}
    private static Identifier id(String path){return Identifier.fromNamespaceAndPath("b7_survival",path);}
    private SizedWorkbenchNetwork(){}
}
