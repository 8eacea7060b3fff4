/*
 * Registers the client-side listeners once. Each Forge client tick is re-posted as
 * ClientTickEvent.Pre or Post, and the attachment and data-map sync payloads get client handlers
 * when their payload types exist. Each handler reads the client level or the registry access at
 * the moment its payload arrives.
 */
package com.ixnovik.survival.client.port.nf;

import com.ixnovik.survival.port.AttachmentPort;
import com.ixnovik.survival.port.nf.datamaps.DataMaps;
import com.ixnovik.survival.port201.PayloadRegistrar;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** Client-only event bridge: ticks, attachment sync application, datamap sync. */
public final class ClientNfEvents {
    private static boolean init;

    private ClientNfEvents() {
    }

    /**
     * The synchronized flag check makes repeated or concurrent calls register only once. A second
     * registration would post every tick event twice.
     */
    public static synchronized void init() {
        if (init) {
            return;
        }
        init = true;
        MinecraftForge.EVENT_BUS.addListener(ClientNfEvents::clientTick);
        // A null sync type gets no handler.
        if (AttachmentPort.syncType() != null) {
            PayloadRegistrar.setClientHandler(AttachmentPort.syncType(),
                (payload, context) -> AttachmentPort.apply(Minecraft.m_91087_().f_91073_, payload));
        }
        if (DataMaps.syncType() != null) {
            PayloadRegistrar.setClientHandler(DataMaps.syncType(), (payload, context) -> {
                Minecraft client = Minecraft.m_91087_();
                DataMaps.applySync(payload,
                    client.m_91403_() != null ? client.m_91403_().m_105152_() : RegistryAccess.f_243945_);
            });
        }
    }

    private static void clientTick(TickEvent.ClientTickEvent event) {
        // START maps to Pre, and every other phase maps to Post.
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
            ? new ClientTickEvent.Pre()
            : new ClientTickEvent.Post());
    }
}
