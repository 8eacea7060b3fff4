/*
 * Wires the ledger to game events, so a player who dies and respawns gets hydration and fullness
 * raised to a floor at most once per death. observedDeath stores a debt attachment on the dying
 * player. The lowest-priority clone handler then hands the debt to the ledger and removes it from
 * the original. The respawn handler asks the ledger for the death id and, when one comes back,
 * applies reserve to the survival state. Tick, logout and server-stop handlers discard bindings
 * that were never paid, and any debt left on an actor that cannot be bound is removed and logged.
 */
package com.ixnovik.survival.respawn;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.pathweaver.progression.B7Todesmalus;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

/**
 * Grants a respawned player a hydration and fullness floor once per recorded death.
 *
 * <p>A death records a debt attachment; the matching clone binds it in the ledger and the matching respawn pays it
 * by raising hydration and fullness to the reserve floor. Any mismatch drops the debt without paying.
 */
public final class DeathNeedsReserve {

    /** Fraction of each maximum that the reserve guarantees. */
    public static final float RESERVE_FRACTION = 0.50F;
    /**
     * One ledger serves every server in the process; it separates them internally by server
     * identity.
     */
    private static final DeathNeedsLedger<MinecraftServer, ServerPlayer, ServerGamePacketListenerImpl> LEDGER =
            new DeathNeedsLedger<>();

    private DeathNeedsReserve() {
    }

    static void install(IEventBus bus) {
        // LOWEST priority runs this after clone listeners registered at higher priorities.
        bus.addListener(EventPriority.LOWEST, DeathNeedsReserve::cloned);
        bus.addListener(DeathNeedsReserve::respawned);
        bus.addListener(DeathNeedsReserve::loggedOut);
        bus.addListener(DeathNeedsReserve::tick);
        bus.addListener(DeathNeedsReserve::stopped);
    }

    /**
     * Raises hydration and fullness to at least {@link #RESERVE_FRACTION} of their maxima while preserving every
     * other field. Non-finite or non-positive values leave the state unchanged.
     */
    public static SurvivalState reserve(SurvivalState respawned) {
        float hydrationMax = respawned.maxHydration();
        float fullnessMax = respawned.maxFullness();
        // Rejects NaN, infinities and non-positive maxima. In those cases the same instance is
        // returned, so the caller sees by reference that nothing changed.
        boolean finite = Float.isFinite(hydrationMax) && Float.isFinite(fullnessMax)
                && hydrationMax > 0.0F && fullnessMax > 0.0F
                && Float.isFinite(respawned.hydration()) && Float.isFinite(respawned.fullness());
        if (!finite) {
            return respawned;
        }
        float hydrationFloor = hydrationMax * RESERVE_FRACTION;
        float fullnessFloor = fullnessMax * RESERVE_FRACTION;
        // Example: a maxHydration of 20 gives a floor of 10, so hydration 4 becomes 10 while
        // hydration 15 stays 15; fullness follows the same rule.
        float hydration = respawned.hydration() >= hydrationFloor ? respawned.hydration() : hydrationFloor;
        float fullness = respawned.fullness() >= fullnessFloor ? respawned.fullness() : fullnessFloor;
        // Returning the original instance when neither value moved lets respawned skip writing the
        // attachment and log "kept" instead.
        if (hydration == respawned.hydration() && fullness == respawned.fullness()) {
            return respawned;
        }
        return new SurvivalState(
                respawned.schemaVersion(),
                hydration,
                respawned.maxHydration(),
                respawned.bodyTemperature(),
                respawned.environmentTemperature(),
                respawned.wetness(),
                respawned.stamina(),
                respawned.maxStamina(),
                fullness,
                respawned.maxFullness(),
                respawned.healReserve(),
                respawned.healPerSecond(),
                respawned.radiation(),
                respawned.smell(),
                respawned.staminaRegenDelay(),
                respawned.statuses(),
                respawned.injury()
        );
    }

    /**
     * Records a debt for an observed managed death, or clears any existing debt when the death is canceled or
     * unmanaged.
     */
    static void observedDeath(LivingEntity living, boolean unmanagedSuppressed) {
        if (living instanceof ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            // The actor flag holds only when the player list maps this UUID to this very object
            // and the player has not disconnected.
            switch (LEDGER.died(
                    server,
                    player.getUUID(),
                    server.isSameThread(),
                    server.getPlayerList().getPlayer(player.getUUID()) == player && !player.hasDisconnected(),
                    player.connection != null,
                    unmanagedSuppressed
            )) {
                case RECORD -> {
                    // Binding the debt to the current world seed means owedBy refuses it in any
                    // other world.
                    DeathNeedsDebt debt = DeathNeedsDebt.of(player.getUUID(), worldSeed(server));
                    player.setData(ModAttachments.DEATH_NEEDS_DEBT.get(), debt);
                    DtcSurvivalMod.LOGGER.info(
                            "DTC death needs debt for {}: death {} recorded",
                            player.getScoreboardName(),
                            debt.death()
                    );
                }
                case CLEAR -> drop(player, "cleared by a canceled or unmanaged death");
                case IGNORE -> { }
            }
        }
    }

    private static void cloned(PlayerEvent.Clone event) {
        // Only the exact Clone event type is handled, not subclasses.
        if (event.getClass() == PlayerEvent.Clone.class
                && event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer copy) {
            MinecraftServer server = original.level().getServer();
            // getExistingDataOrNull reads the debt without creating the default. A missing debt
            // passes a null death, which the ledger treats as IGNORE, while a present but foreign
            // debt leads to SPEND.
            DeathNeedsDebt debt = original.getExistingDataOrNull(ModAttachments.DEATH_NEEDS_DEBT.get());
            switch (LEDGER.cloned(
                    server,
                    original.getUUID(),
                    copy.getUUID(),
                    original,
                    copy,
                    original.connection,
                    copy.connection,
                    debt == null ? null : debt.death(),
                    debt != null && debt.owedBy(original.getUUID(), worldSeed(server)),
                    event.isWasDeath(),
                    server.isSameThread(),
                    server.getPlayerList().getPlayer(original.getUUID()) == original,
                    original.isDeadOrDying(),
                    copy.level().getServer() == server
            )) {
                case BIND -> {
                    // The ledger now holds the death; the attachment is no longer needed on the original.
                    original.removeData(ModAttachments.DEATH_NEEDS_DEBT.get());
                }
                case SPEND -> {
                    drop(original, "spent without reserve by a mismatched clone");
                }
                case IGNORE -> { }
            }
        }
    }

    private static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getClass() == PlayerEvent.PlayerRespawnEvent.class
                && event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            // The ledger removes any binding whatever the outcome, so a second respawn event for
            // the same actor receives null.
            UUID deathId = LEDGER.respawned(
                    server,
                    player.getUUID(),
                    player,
                    player.connection,
                    event.isEndConquered(),
                    server.isSameThread(),
                    server.getPlayerList().getPlayer(player.getUUID()) == player && !player.hasDisconnected(),
                    player.isAlive() && !player.isRemoved()
            );
            if (server.isSameThread()) {
                // A debt copied onto the respawned actor is never paid from the attachment itself.
                drop(player, "dropped from a respawned actor (a copy never pays)");
            }
            // The reserve applies only when a death id came back and the player already holds a
            // survival state; hasData prevents acting on a player without one.
            if (deathId != null && player.hasData(ModAttachments.SURVIVAL_STATE.get())) {
                SurvivalState before = player.getData(ModAttachments.SURVIVAL_STATE.get());
                SurvivalState reserved = reserve(before);
                if (reserved == before) {
                    DtcSurvivalMod.LOGGER.info(
                            "DTC death reserve for {} (death {}): hydration {} and fullness {} kept",
                            player.getScoreboardName(), deathId, before.hydration(), before.fullness());
                } else {
                    player.setData(ModAttachments.SURVIVAL_STATE.get(), reserved);
                    DtcSurvivalMod.LOGGER.info(
                            "DTC death reserve for {} (death {}): hydration {} -> {}, fullness {} -> {}",
                            player.getScoreboardName(), deathId,
                            before.hydration(), reserved.hydration(),
                            before.fullness(), reserved.fullness());
                }
            }
        }

        // B7 respawn handling runs for every respawn event.
        B7Todesmalus.nachRespawn(event);
    }

    private static void tick(PlayerTickEvent.Post event) {
        // A binding still pending when its player ticks alive after a tick is discarded by the
        // ledger, and any debt attachment on that player is dropped unpaid.
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive()) {
            MinecraftServer server = player.level().getServer();
            if (LEDGER.alive(
                    server,
                    player.getUUID(),
                    server.isSameThread(),
                    server.getPlayerList().getPlayer(player.getUUID()) == player
            )) {
                drop(player, "dropped from a living actor without its respawn");
            }
        }
    }

    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            // Only a logout observed on the server thread clears the binding.
            LEDGER.loggedOut(server, player.getUUID(), server.isSameThread());
        }
    }

    private static void stopped(ServerStoppedEvent event) {
        // Removes every binding of that server object at once.
        LEDGER.stopped(event.getServer());
    }

    private static long worldSeed(MinecraftServer server) {
        // The seed comes from the server's world generation settings and is what owedBy compares
        // against.
        return server.getWorldGenSettings().options().seed();
    }

    /** Removes the player's debt attachment, if present, and logs why. */
    private static void drop(ServerPlayer player, String state) {
        // Checking hasData first means a player without a debt produces no log line and no
        // attachment is touched.
        if (player.hasData(ModAttachments.DEATH_NEEDS_DEBT.get())) {
            DeathNeedsDebt debt = player.removeData(ModAttachments.DEATH_NEEDS_DEBT.get());
            DtcSurvivalMod.LOGGER.info(
                    "DTC death needs debt for {}: death {} {}",
                    player.getScoreboardName(), debt == null ? null : debt.death(), state
            );
        }
    }
}
