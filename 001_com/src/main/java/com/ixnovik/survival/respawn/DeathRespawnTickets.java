/*
 * Registers a custom chunk ticket type and keeps one ledger per ServerLevel. A ledger is created
 * on first use and discarded when its last hold is released or when its server stops. Each
 * ledger's Sink adds and removes tickets of that type through the level's chunk source.
 */
package com.ixnovik.survival.respawn;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class DeathRespawnTickets {
    /**
     * Passed as the ticket type's timeout; at 20 ticks per second, 6000 ticks is five minutes.
     */
    static final long TIMEOUT_TICKS = 6000L;
    /**
     * The bag's chunk is held alone, while the destination chunk is held with a radius of one
     * around it.
     */
    static final int BAG_RADIUS = 0;
    static final int DESTINATION_RADIUS = 1;
    private static final DeferredRegister<TicketType> TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "b7_survival");
    static final DeferredHolder<TicketType, TicketType> DEATH_RESPAWN = TYPES.register("death_respawn",
            () -> new TicketType(TIMEOUT_TICKS, 2));
    private static final Map<ServerLevel, DeathRespawnTicketLedger> LEDGERS = new IdentityHashMap<>();

    private DeathRespawnTickets() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    static DeathRespawnTicketLedger.Hold hold(ServerLevel level, BlockPos bag, Vec3 destination) {
        // Returns null off the server thread or when an argument is missing, which leaves
        // Session.hold null.
        if (level == null || bag == null || destination == null || !level.getServer().isSameThread()) return null;
        DeathRespawnTicketLedger ledger = LEDGERS.computeIfAbsent(level, DeathRespawnTickets::ledger);
        return new DeathRespawnTicketLedger.Hold(ledger, ChunkPos.pack(bag),
                ChunkPos.pack(BlockPos.containing(destination)), () -> LEDGERS.remove(level, ledger));
    }

    static void forgetServer(MinecraftServer server) {
        // Runs only after the server has stopped, so no tickets are removed here.
        LEDGERS.keySet().removeIf(level -> level.getServer() == server);
    }

    private static DeathRespawnTicketLedger ledger(ServerLevel level) {
        return new DeathRespawnTicketLedger(new DeathRespawnTicketLedger.Sink() {
            @Override
            public void add(long chunk, int radius) {
                level.getChunkSource().addTicketWithRadius(DEATH_RESPAWN.get(), ChunkPos.unpack(chunk), radius);
            }

            @Override
            public void remove(long chunk, int radius) {
                level.getChunkSource().removeTicketWithRadius(DEATH_RESPAWN.get(), ChunkPos.unpack(chunk), radius);
            }
        });
    }
}
