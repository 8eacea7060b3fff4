// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

/** The creative tabs: those in the tab registry, then the search tab. */
public final class CreativeModeTabs {
    private static final CreativeModeTab SEARCH = CreativeModeTab.builder().type(CreativeModeTab.Type.SEARCH).withSearchBar().build();

    private CreativeModeTabs() {}

    /** Builds every tab's contents; true when they were (re)built. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents(parameters);
        return true;
    }

    public static List<CreativeModeTab> allTabs() {
        List<CreativeModeTab> all = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(all::add);
        all.add(SEARCH);
        return all;
    }

    public static List<CreativeModeTab> tabs() {
        return allTabs().stream().filter(CreativeModeTab::shouldDisplay).toList();
    }

    public static CreativeModeTab searchTab() {
        return SEARCH;
    }
}
