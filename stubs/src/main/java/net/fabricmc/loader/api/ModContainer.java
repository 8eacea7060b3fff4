// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A mod the loader has loaded. */
public interface ModContainer {
    ModMetadata getMetadata();
}
