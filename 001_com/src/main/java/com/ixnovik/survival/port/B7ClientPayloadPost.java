/*
 * During client setup, fires B7ClientPayloadEvent once on the b7_survival container's bus so
 * listeners can register their client payload handlers. Nothing is posted if that container is
 * absent or has no event bus.
 */
package com.ixnovik.survival.port;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "b7_survival", value = Dist.CLIENT)
public final class B7ClientPayloadPost {

    private B7ClientPayloadPost() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Postet das Registrierungsereignis auf den Modbus des eigenen Containers.
        ModList.get().getModContainerById("b7_survival").ifPresent(container -> {
            if (container.getEventBus() != null) {
                // Listeners run inside this post, so their handlers are in the map when it
                // returns; payloads arriving earlier find no handler and are dropped by
                // ClientPayloads.dispatch.
                container.getEventBus().post(new B7ClientPayloadEvent());
            }
        });
    }
}
