// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Takes part in a resource reload: prepares off-thread, waits at the barrier, then applies. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState state, Executor backgroundExecutor, PreparationBarrier barrier,
            Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Where all listeners meet between preparing and applying. */
    @FunctionalInterface
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }

    /** What a reload shares with all its listeners. */
    class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}
