// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.api;

/** The physical side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
