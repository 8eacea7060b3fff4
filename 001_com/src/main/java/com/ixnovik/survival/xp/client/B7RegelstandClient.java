/*
 * Registers, client side only, the handler for B7Regelstand.Stand payloads. Each one is forwarded
 * to the open XpSettingsScreen; if another screen or none is open, the payload is dropped.
 */
package com.ixnovik.survival.xp.client;

import com.ixnovik.survival.xp.B7Regelstand;

import net.minecraft.client.Minecraft;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "b7_survival", value = Dist.CLIENT)
public final class B7RegelstandClient {
	private B7RegelstandClient() {
	}

	@SubscribeEvent
	public static void register(RegisterClientPayloadHandlersEvent event) {
		event.register(B7Regelstand.Stand.TYPE, (stand, context) -> {
			if (Minecraft.getInstance().gui.screen() instanceof XpSettingsScreen screen) {
				screen.stand(stand);
			}
		});
	}
}
