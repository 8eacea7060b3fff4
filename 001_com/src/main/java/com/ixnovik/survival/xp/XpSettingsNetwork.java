/*
 * Registers an optional payload channel, version "2", on which a client sends a Request and the
 * server answers with a State. The State carries the world's XP percent, a canEdit flag and the
 * lock flag. The handler replies only to a ServerPlayer and ignores the int inside the Request.
 * sendState first checks that the target's connection has the State channel, so clients without it
 * are simply skipped. The State values come from XpWorldSettings, and canEdit is sent as false.
 */
package com.ixnovik.survival.xp;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

@EventBusSubscriber(modid = "b7_survival")
public final class XpSettingsNetwork {
	private XpSettingsNetwork() {
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// optional() lets connections whose other side lacks these payloads still be accepted. The
		// version string must match on both sides for the channel to be used.
		event.registrar("2").optional()
				.playToServer(Request.TYPE, Request.CODEC, XpSettingsNetwork::handle)
				.playToClient(State.TYPE, State.CODEC);
	}

	private static void handle(Request request, IPayloadContext context) {
		// Requests arrive server-bound, so this check only filters out a context without a
		// ServerPlayer; each valid request gets exactly one reply.
		if (context.player() instanceof ServerPlayer player) {
			sendState(player);
		}
	}

	private static void sendState(ServerPlayer target) {
		// With the channel optional, a client that never registered xp_settings_state is left
		// alone instead of being sent a payload it cannot read.
		if (!NetworkRegistry.hasChannel(target.connection, State.TYPE.id())) {
			return;
		}
		MinecraftServer server = target.level().getServer();
		// canEdit is always false in this reply, and locked comes straight from
		// XpWorldSettings.locked.
		PacketDistributor.sendToPlayer(target, new State(
				XpWorldSettings.percent(server),
				false,
				XpWorldSettings.locked(server)));
	}

	public record Request(int percent) implements CustomPacketPayload {
		public static final int QUERY = -1;
		public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("b7_survival",
				"xp_settings_request"));
		/**
		 * The wire form is a single varint holding percent, read back through the record
		 * constructor.
		 */
		private static final StreamCodec<ByteBuf, Request> CODEC = ByteBufCodecs.VAR_INT.map(
				Request::new,
				Request::percent);

		@Override
		public Type<Request> type() {
			return TYPE;
		}
	}

	public record State(int percent, boolean canEdit, boolean locked) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(Identifier.fromNamespaceAndPath("b7_survival",
				"xp_settings_state"));
		/**
		 * Fields travel as varint percent, then canEdit, then locked; State::new receives them in
		 * that same order.
		 */
		private static final StreamCodec<ByteBuf, State> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, State::percent,
				ByteBufCodecs.BOOL, State::canEdit,
				ByteBufCodecs.BOOL, State::locked,
				State::new);

		@Override
		public Type<State> type() {
			return TYPE;
		}
	}
}
