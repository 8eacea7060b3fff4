// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.packs;

import com.mojang.logging.LogUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A pack in a zip file. */
public class FilePackResources implements PackResources {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String id;
    private final SharedZipFileAccess zipFileAccess;
    private final String prefix;

    public FilePackResources(String id, SharedZipFileAccess zipFileAccess, String prefix) {
        this.id = id;
        this.zipFileAccess = zipFileAccess;
        this.prefix = prefix;
    }

    private String addPrefix(String location) {
        return prefix.isEmpty() ? location : prefix + "/" + location;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return null;
        ZipEntry entry = zip.getEntry(addPrefix(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath()));
        return entry == null ? null : IoSupplier.create(zip, entry);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return;
        String base = addPrefix(type.getDirectory() + "/" + namespace + "/");
        String sub = base + path + "/";
        zip.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(sub)).forEach(e -> {
            String inside = e.getName().substring(base.length());
            Identifier fileId = Identifier.tryBuild(namespace, inside);
            if (fileId != null) output.accept(fileId, IoSupplier.create(zip, e));
            else LOGGER.warn("Invalid path in datapack: {}:{}, ignoring", namespace, inside);
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return Collections.emptySet();
        Set<String> namespaces = new TreeSet<>();
        String base = addPrefix(type.getDirectory() + "/");
        zip.stream().map(ZipEntry::getName).filter(n -> n.startsWith(base)).forEach(n -> {
            String[] parts = n.substring(base.length()).split("/");
            // Every first folder under the type directory counts as a namespace in this stub,
            // while the game's class also checks that the name is a valid namespace and skips an
            // invalid one with a warning.
            if (parts.length > 1 || n.endsWith("/")) namespaces.add(parts[0]);
        });
        return namespaces;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public void close() {
        zipFileAccess.close();
    }

    /** Opens the zip once, on first use. */
    public static class SharedZipFileAccess implements AutoCloseable {
        private final File file;
        private ZipFile zipFile;
        private boolean failed;

        public SharedZipFileAccess(File file) {
            this.file = file;
        }

        ZipFile getOrCreateZipFile() {
            if (failed) return null;
            if (zipFile == null) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException e) {
                    LOGGER.error("Failed to open pack {}", file, e);
                    failed = true;
                    return null;
                }
            }
            return zipFile;
        }

        @Override
        public void close() {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                    // Closing a read-only zip has nothing to recover.
                }
                zipFile = null;
            }
        }
    }
}
