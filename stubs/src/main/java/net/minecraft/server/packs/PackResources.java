// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.packs;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

/** One pack's files: {@code <type dir>/<namespace>/<path>}. */
public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    void close();

    /** Receives listed files. */
    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
