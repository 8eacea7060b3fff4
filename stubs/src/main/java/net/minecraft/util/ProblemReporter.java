// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

/** Collects problems found while reading or writing data. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
