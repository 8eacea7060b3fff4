/*
 * Binds one closeable character bridge to the running server and tears it down again, using the
 * static field as the only shared state. On server start it clears the progression session and
 * then binds a fresh bridge. A player logging out clears only that player's session. Both the
 * stopping and the stopped events call close, so the second call finds no bridge and returns
 * early. After the final close, the stopped event clears the session again.
 */
package de.ixvenia.pathweaver.server;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.ixvenia.pathweaver.progression.CharacterCoreBridge;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "b7_skills")
public final class CharacterOwnerLifecycle {
    /**
     * Non-null only between a successful start and the next close; start refuses to run while it
     * is still set.
     */
    private static AutoCloseable bridge;

    private CharacterOwnerLifecycle() {}

    @SubscribeEvent
    public static void started(final ServerStartedEvent event) {
        // A second start without an intervening close fails here, before any session is cleared or
        // a second bridge is bound.
        if (bridge != null) throw new IllegalStateException("Previous character bridge still active");
        CharacterProgressionOwner.clearSession();
        bridge = CharacterCoreBridge.bind(event.getServer());
    }

    @SubscribeEvent
    public static void loggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CharacterProgressionOwner.clearPlayerSession(player);
    }

    @SubscribeEvent
    public static void stopping(final ServerStoppingEvent event) {close();}

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        close();
        CharacterProgressionOwner.clearSession();
    }

    private static void close() {
        AutoCloseable closing = bridge;
        // The field is emptied before close is attempted, so a close that throws still leaves no
        // bridge behind and a later start can bind again.
        bridge = null;
        if (closing == null) return;
        try {
            closing.close();
        } catch (final Exception exception) {
            // Any checked or unchecked failure from close is rethrown unchecked, keeping the
            // original exception as its cause.
            throw new IllegalStateException("Character bridge close failed", exception);
        }
    }
}
