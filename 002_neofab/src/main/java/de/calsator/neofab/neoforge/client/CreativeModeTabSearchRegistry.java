/*
 * The search tree keys of creative tabs with a search bar. Each tab gets its own name and tag
 * key the first time it is asked for, and keeps it.
 */
package de.calsator.neofab.neoforge.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.SessionSearchTrees;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabSearchRegistry {
    private static final Map<CreativeModeTab, SessionSearchTrees.Key> NAME_KEYS = new ConcurrentHashMap<>();
    private static final Map<CreativeModeTab, SessionSearchTrees.Key> TAG_KEYS = new ConcurrentHashMap<>();

    private CreativeModeTabSearchRegistry() {
    }

    public static SessionSearchTrees.Key getNameSearchKey(CreativeModeTab tab) {
        return NAME_KEYS.computeIfAbsent(tab, key -> new SessionSearchTrees.Key());
    }

    public static SessionSearchTrees.Key getTagSearchKey(CreativeModeTab tab) {
        return TAG_KEYS.computeIfAbsent(tab, key -> new SessionSearchTrees.Key());
    }
}
