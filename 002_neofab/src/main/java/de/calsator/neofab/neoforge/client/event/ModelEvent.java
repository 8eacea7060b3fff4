/*
 * Model events: RegisterStandalone is posted inside Fabric's model-loading plugin with its
 * context; RegisterLoaders hands out NeoFab's loader table (Modelle.LADER), so a registered
 * loader is used for model JSONs naming it; ModifyBakingResult lets listeners edit a copy of the
 * baking result (Modelle.anpassen).
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.client.model.UnbakedModelLoader;

import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    public static class RegisterStandalone extends ModelEvent implements IModBusEvent {
        private final ModelLoadingPlugin.Context context;

        public RegisterStandalone(ModelLoadingPlugin.Context context) {
            this.context = context;
        }

        public ModelLoadingPlugin.Context getContext() {
            return context;
        }
    }

    public static class RegisterLoaders extends ModelEvent implements IModBusEvent {
        private final Map<Identifier, UnbakedModelLoader<?>> loaders;

        public RegisterLoaders(Map<Identifier, UnbakedModelLoader<?>> loaders) {
            this.loaders = loaders;
        }

        public void register(Identifier key, UnbakedModelLoader<?> loader) {
            if (loaders.putIfAbsent(key, loader) != null) {
                throw new IllegalStateException("Model loader " + key + " is already registered");
            }
        }
    }

    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final ModelBakery.BakingResult bakingResult;

        public ModifyBakingResult(ModelBakery.BakingResult bakingResult) {
            this.bakingResult = bakingResult;
        }

        public ModelBakery.BakingResult getBakingResult() {
            return bakingResult;
        }
    }
}
