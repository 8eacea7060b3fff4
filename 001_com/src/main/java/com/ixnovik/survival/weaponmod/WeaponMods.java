/*
 * Wires the weapon-mod system into both event buses. It registers the items and the server-bound
 * action payload, installs the service and tool-breakage listeners, and registers a held-tool
 * block damage reader.
 */
package com.ixnovik.survival.weaponmod;

import de.ixvenia.dtccore.api.HeldToolBlockDamageApi;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class WeaponMods {

	private WeaponMods() {
	}

	public static void install(final IEventBus modBus, final IEventBus neoForgeBus) {
		WeaponModItems.register(modBus);
		modBus.addListener(WeaponMods::registerPayloads);
		WeaponModService.install(neoForgeBus);
		ToolBreakage.install(neoForgeBus);
		// Broken tools deal no block damage; otherwise the mods decide the factor.
		HeldToolBlockDamageApi.registerReader((player, stack, state, material) ->
				ToolBreakage.broken(stack) ? 0D
						: WeaponModRules.blockFactor(stack, material));

	}

	private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
		// enqueueWork defers the handler to the main server thread, so WeaponModActions.handle
		// does not run on the network thread.
		event.registrar("wmod-2").playToServer(WeaponModActionPayload.TYPE, WeaponModActionPayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> {
					if (context.player() instanceof final ServerPlayer player
							// Only the connection's own player may act.
							&& context.listener() == player.connection) {
						WeaponModActions.handle(player, payload);
					}
				}));
	}

}
