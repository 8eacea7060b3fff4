// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.Identifier;

/** A plugin that takes part in model loading; registered plugins are run at each model load. */
@FunctionalInterface
public interface ModelLoadingPlugin {
    List<ModelLoadingPlugin> PLUGINS = new ArrayList<>();

    static void register(ModelLoadingPlugin plugin) {
        synchronized (PLUGINS) {
            PLUGINS.add(plugin);
        }
    }

    void initialize(Context pluginContext);

    /** What a plugin may hook into during one model load. */
    interface Context {
        /** Called for each model as it is loaded; a modifier may return another model for its id. */
        Event<ModelModifier.OnLoad> modifyModelOnLoad();
    }

    /** The model-modifier callbacks. */
    final class ModelModifier {
        private ModelModifier() {
        }

        @FunctionalInterface
        public interface OnLoad {
            UnbakedModel modifyModelOnLoad(UnbakedModel model, OnLoadContext context);
        }

        public interface OnLoadContext {
            Identifier id();
        }

        /** The event a load's context hands out: each modifier gets the previous one's model. */
        public static Event<OnLoad> createOnLoad() {
            return EventFactory.createArrayBacked(OnLoad.class, callbacks -> (model, context) -> {
                UnbakedModel current = model;
                for (var c : callbacks) current = c.modifyModelOnLoad(current, context);
                return current;
            });
        }
    }
}
