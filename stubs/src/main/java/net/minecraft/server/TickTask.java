// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server;

/** A task to run on the server thread, tagged with the tick it was made in. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
