// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.loader.api;

/** A mod's version. */
public interface Version {
    String getFriendlyString();
}
