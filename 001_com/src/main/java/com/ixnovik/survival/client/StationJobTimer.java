/*
 * Computes the remaining time and progress-bar width for a station that processes items one after
 * another, and formats tick counts as a short clock string.
 */
package com.ixnovik.survival.client;

import java.util.Locale;

/** Sekventieller Stationstimer; das aktuelle Stück verbraucht die vollständige Laufzeit. */
final class StationJobTimer {
    private StationJobTimer() {}

    static long remainingTicks(int totalTicks, int elapsedTicks, int remainingItems) {
        // -1 marks an unknown time, which clock shows as a dash.
        if (totalTicks <= 0 || remainingItems <= 0 || elapsedTicks < 0) return -1L;
        long currentPortion = totalTicks - Math.min(elapsedTicks, totalTicks);
        // Example: total 100, elapsed 30, three items gives 70 + 2 × 100 = 270. Elapsed time above
        // total leaves a current portion of 0. The long multiply avoids int overflow.
        return currentPortion + (long)(remainingItems - 1) * totalTicks;
    }

    static boolean pieceWaitsForRoom(int totalTicks, int elapsedTicks) {
        // True once the current piece has run its full duration.
        return totalTicks > 0 && elapsedTicks >= totalTicks;
    }

    static String clock(long ticks) {
        if (ticks < 0L) return "–";
        // Rounds up to whole seconds at 20 ticks per second. Example: 270 ticks gives 14 s, shown
        // as "0:14". From one hour the format switches to hours and minutes, so 3725 s shows as
        // "1h02".
        long seconds = (ticks + 19L) / 20L;
        return seconds >= 3_600L
                ? String.format(Locale.ROOT, "%dh%02d", seconds / 3_600L, seconds % 3_600L / 60L)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    static int barPixels(int width, int totalTicks, int remainingTicks) {
        if (width <= 0 || totalTicks <= 0 || remainingTicks <= 0) return 0;
        // Example: width 50, total 100, remaining 30 gives 15 px. Remaining time above total is
        // capped at the full width.
        return (int)Math.min(width, (long)width * Math.min(remainingTicks, totalTicks) / totalTicks);
    }
}
