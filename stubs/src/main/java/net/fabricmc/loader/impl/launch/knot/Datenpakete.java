// Stand-in for the game's data pack loading (host), not its code: the classpath's data packs, read by the registered listeners.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * Loads the server data as the game does when a world starts: every classpath root holding a
 * {@code data} folder is one pack, and each reload listener registered for server data runs over
 * them, one after the other on the calling thread.
 */
public final class Datenpakete {
    private Datenpakete() {
    }

    /** Runs every server-data reload listener over the classpath's packs; returns how many packs there were. */
    public static int laden() {
        List<PackResources> packs = packs();
        var manager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        var state = new PreparableReloadListener.SharedState(manager);
        for (var listener : ResourceLoader.get(PackType.SERVER_DATA).listeners().values()) {
            listener.reload(state, Runnable::run, CompletableFuture::completedFuture, Runnable::run).join();
        }
        return packs.size();
    }

    private static List<PackResources> packs() {
        List<PackResources> packs = new ArrayList<>();
        try {
            for (var url : Collections.list(Datenpakete.class.getClassLoader().getResources("data"))) {
                if ("jar".equals(url.getProtocol())) {
                    File jar = new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                    packs.add(new FilePackResources(jar.getName(), new FilePackResources.SharedZipFileAccess(jar), ""));
                } else if ("file".equals(url.getProtocol())) {
                    Path root = Path.of(url.toURI()).getParent();
                    packs.add(new PathPackResources(root.toString(), root));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return packs;
    }
}
