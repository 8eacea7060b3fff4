// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Path;

/** Where data providers write their files. */
public interface CachedOutput {
    CachedOutput NO_CACHE = (path, data) -> {
        java.nio.file.Files.createDirectories(path.getParent());
        java.nio.file.Files.write(path, data);
    };

    void writeIfNeeded(Path path, byte[] data) throws IOException;
}
