// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.api;

/** A mod's main entry point, called by the loader first on both sides. */
public interface ModInitializer {
    void onInitialize();
}
