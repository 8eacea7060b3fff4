// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.api;

/** A mod's client entry point, called by the loader after the main entry points. */
public interface ClientModInitializer {
    void onInitializeClient();
}
