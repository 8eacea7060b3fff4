// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.ResourceManager;

/** A model loading plugin that first loads data off-thread and then initialises with it. */
@FunctionalInterface
public interface PreparableModelLoadingPlugin<T> {
    List<Registration<?>> REGISTRATIONS = new ArrayList<>();

    static <T> void register(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.add(new Registration<>(loader, plugin));
        }
    }

    void initialize(T data, ModelLoadingPlugin.Context pluginContext);

    @FunctionalInterface
    interface DataLoader<T> {
        CompletableFuture<T> load(Context context, Executor executor);
    }

    /** What the data loader reads from. */
    interface Context {
        ResourceManager resourceManager();
    }

    record Registration<T>(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
    }
}
