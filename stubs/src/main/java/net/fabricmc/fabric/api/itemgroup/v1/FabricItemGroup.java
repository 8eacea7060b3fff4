// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.itemgroup.v1;

import net.minecraft.world.item.CreativeModeTab;

/** Creative tabs that mods add. */
public final class FabricItemGroup {
    private FabricItemGroup() {
    }

    /** A builder for a tab that Fabric places among the others (no fixed row and column). */
    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder();
    }
}
