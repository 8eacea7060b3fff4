// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.impl.client.model.loading;

public class BakedModelsHooks {
}
