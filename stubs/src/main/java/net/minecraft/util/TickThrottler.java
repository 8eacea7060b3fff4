// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

/** Counts events per tick against a threshold. */
public class TickThrottler {
    private final int incrementStep;
    private final int threshold;
    private int count;

    public TickThrottler(int incrementStep, int threshold) {
        this.incrementStep = incrementStep;
        this.threshold = threshold;
    }

    public void increment() {
        count += incrementStep;
    }

    public void tick() {
        if (count > 0) {
            count--;
        }
    }

    public boolean isUnderThreshold() {
        return count < threshold;
    }
}
