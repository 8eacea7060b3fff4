/*
 * Reports which mod ids from a fixed list are loaded, and logs one error naming them. Startup is
 * never stopped; the check only warns.
 */
package com.ixnovik.survival.compat;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import de.calsator.neofab.fml.ModList;

import org.slf4j.Logger;

public final class ForeignSurvivalGuard {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<String> FORBIDDEN = Set.of(
            "homeostatic", "toughasnails", "tough_as_nails", "alive_enhanced_survival");
    private static boolean warned;

    private ForeignSurvivalGuard() {
    }

    /**
     * Keeps each listed id that the mod list reports as loaded and returns an unmodifiable copy,
     * which is empty when none are loaded.
     */
    public static Set<String> activeConflicts() {
        Set<String> active = new LinkedHashSet<>();
        for (String modId : FORBIDDEN) {
            if (ModList.get().isLoaded(modId)) {
                active.add(modId);
            }
        }
        return Set.copyOf(active);
    }

    /**
     * Synchronized so the read and set of warned are atomic and concurrent callers log at most
     * once. The flag is set only when conflicts are logged, so a call that finds none leaves it
     * unset.
     */
    public static synchronized void auditOnce() {
        Set<String> active = activeConflicts();
        if (!active.isEmpty() && !warned) {
            warned = true;
            LOGGER.error(
                    "DTC Survival found overlapping survival engines {}. The pack audit must remove them before release; startup continues so worlds remain recoverable.",
                    active);
        }
    }
}
