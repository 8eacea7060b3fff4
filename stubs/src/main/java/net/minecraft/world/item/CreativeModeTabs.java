// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

/** The game's tabs; tabs registered by mods are added to them. */
public final class CreativeModeTabs {
    private static final CreativeModeTab SEARCH = CreativeModeTab.builder().withSearchBar().build();
    private static final List<CreativeModeTab> TABS = new ArrayList<>();

    private CreativeModeTabs() {}

    public static void add(CreativeModeTab tab) {
        TABS.add(tab);
    }

    /** Builds every tab's contents; true when they were (re)built. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        for (CreativeModeTab tab : TABS) tab.buildContents(parameters);
        return true;
    }

    public static List<CreativeModeTab> allTabs() {
        List<CreativeModeTab> all = new ArrayList<>(TABS);
        all.add(SEARCH);
        return all;
    }

    public static List<CreativeModeTab> tabs() {
        return TABS.stream().filter(CreativeModeTab::shouldDisplay).toList();
    }

    public static CreativeModeTab searchTab() {
        return SEARCH;
    }
}
