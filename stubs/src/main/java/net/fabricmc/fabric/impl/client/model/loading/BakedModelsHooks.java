// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.impl.client.model.loading;

import java.util.Map;

/** What Fabric adds to a model baking result: the extra models its plugins baked, by key. */
public interface BakedModelsHooks {
    Map<Object, Object> fabric_getExtraModels();

    void fabric_setExtraModels(Map<Object, Object> extraModels);
}
