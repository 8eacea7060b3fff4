/*
 * Recognises ids of the withdrawn series "kante_und_augenmass" so that stored entries can be
 * dropped. It lists the seven former item paths, which correspond to the vanilla book target. It
 * also logs the first drop, warning only once.
 */
package com.ixnovik.survival.specialbook;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Authority for the withdrawn special-book series, which grants nothing and maps to no other book. */
public final class SpecialBookRetirement {
    public static final String WITHDRAWN_SERIES = "kante_und_augenmass";

    private static final Logger LOG = LoggerFactory.getLogger(SpecialBookRetirement.class);
    /**
     * The flag is static, so the warning fires at most once per loaded class, no matter how many
     * kinds or counts are dropped later.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    /** Vanilla book item used as the target for former items of the withdrawn series. */
    public static final Identifier FORMER_ITEM_TARGET = Identifier.withDefaultNamespace("book");

    private SpecialBookRetirement() {}

    public static boolean withdrawn(String rawId) {
        if (rawId == null) return false;
        String value = rawId.trim().toLowerCase(Locale.ROOT);
        int namespace = value.indexOf(':');
        if (namespace >= 0) value = value.substring(namespace + 1);
        // Matches the bare series id or any "series/..." form after removing a namespace. A longer
        // id that merely starts with the same letters is not matched.
        return value.equals(WITHDRAWN_SERIES) || value.startsWith(WITHDRAWN_SERIES + "/");
    }

    /** Item paths of the withdrawn series, bands 1 through 7. */
    public static List<String> formerItemPaths() {
        return IntStream.rangeClosed(1, 7)
                .mapToObj(band -> "special_book_" + WITHDRAWN_SERIES + "_" + band)
                .toList();
    }

    /** Logs the first drop of withdrawn entries only. */
    static void dropped(String kind, int count) {
        // A zero count never uses up the single warning. compareAndSet lets only one caller log
        // it, even when several threads drop entries at once.
        if (count > 0 && REPORTED.compareAndSet(false, true)) {
            LOG.warn("Dropped {} stored {} entries of the withdrawn special-book series '{}'; they grant "
                    + "nothing and are never mapped to another book.", count, kind, WITHDRAWN_SERIES);
        }
    }
}
