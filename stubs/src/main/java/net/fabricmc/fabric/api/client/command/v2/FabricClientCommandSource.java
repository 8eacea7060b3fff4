// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.command.v2;

/** The source of a client-side command. */
public interface FabricClientCommandSource {
}
