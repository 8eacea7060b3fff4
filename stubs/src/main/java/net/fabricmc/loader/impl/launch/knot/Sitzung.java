// Stand-in for the game's integrated server (host), not its code: one short session told through Fabric's callbacks.
package net.fabricmc.loader.impl.launch.knot;

import java.io.PrintStream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

/**
 * One short session: the server starts, some ticks pass, and it stops. Each step calls the
 * invoker of the Fabric event the game would fire there, so whatever mods hooked in runs.
 */
final class Sitzung {
    static final int TICKS = 20;

    private Sitzung() {
    }

    static void spielen(PrintStream out) {
        var server = new MinecraftServer();

        schritt(out, "server starting");
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        schritt(out, "server started");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        schritt(out, TICKS + " ticks");
        for (int i = 0; i < TICKS; i++) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }

        schritt(out, "server stopping");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        schritt(out, "server stopped");
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    private static void schritt(PrintStream out, String was) {
        out.println("  - " + was);
    }
}
