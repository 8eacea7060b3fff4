// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Path;

/** The folder of saved worlds. */
public class LevelStorageSource {
    /** One opened world folder. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) { return levelDirectory.resolve(resource.getId()); }

        // Closes the opened folder (b7_survival's world settings mixin closes it after a failed write).
        @Override
        public void close() throws IOException {
        }
    }
}
