// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.impl.client.model.loading;

import java.util.Map;

/** Fabric's extra baked models, carried on the game's baking result. */
public interface BakedModelsHooks {
    Map<?, ?> fabric_getExtraModels();

    void fabric_setExtraModels(Map<?, ?> extraModels);
}
