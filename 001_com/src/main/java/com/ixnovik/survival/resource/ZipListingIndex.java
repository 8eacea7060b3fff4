/*
 * Builds and caches lists of the file entries in an open ZIP archive whose names start with a
 * given prefix. Callers get an index from of, which reuses the earlier index only while it wraps
 * the very same ZipFile object, then call filesUnder. The first request for a prefix scans every
 * entry, and later requests return the stored immutable list.
 */
package com.ixnovik.survival.resource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Directory listings for a JAR, scanned at most once per root prefix.
 *
 * <p>Entry names are full, unnormalized JAR paths and are matched by prefix exactly as returned. Listings are
 * memoized through {@link ConcurrentHashMap#computeIfAbsent}.
 */
public final class ZipListingIndex {

    private final ZipFile zip;
    private final ConcurrentHashMap<String, List<ZipEntry>> filesByRoot = new ConcurrentHashMap<>();

    private ZipListingIndex(ZipFile zip) {
        this.zip = Objects.requireNonNull(zip, "zip");
    }

    /** Returns {@code previous} when it already indexes {@code zip}, else a fresh index over it. */
    public static ZipListingIndex of(ZipListingIndex previous, ZipFile zip) {
        // The comparison is by reference, so a ZipFile reopened over the same path gets a fresh,
        // empty cache.
        return previous != null && previous.zip == zip ? previous : new ZipListingIndex(zip);
    }

    /** Non-directory entries whose full name begins with {@code root}, in scan order. Memoized per root. */
    public List<ZipEntry> filesUnder(String root) {
        // computeIfAbsent runs scan at most once per prefix, even under concurrent calls, and
        // every caller for that prefix shares the one stored list.
        return filesByRoot.computeIfAbsent(root, this::scan);
    }

    private List<ZipEntry> scan(String root) {
        ArrayList<ZipEntry> files = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry candidate = entries.nextElement();
            // Directories are skipped, and matching is a plain string prefix, so root "data/a"
            // also matches "data/ab.txt".
            if (!candidate.isDirectory() && candidate.getName().startsWith(root)) {
                files.add(candidate);
            }
        }
        // The cached list is made unmodifiable, so callers cannot alter what later calls return.
        return List.copyOf(files);
    }
}
