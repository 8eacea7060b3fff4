// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** The files of all loaded packs; later packs cover earlier ones. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    Set<String> getNamespaces();

    Stream<PackResources> listPacks();

    /** No packs at all. */
    ResourceManager EMPTY = new MultiPackResourceManager(net.minecraft.server.packs.PackType.SERVER_DATA, java.util.List.of());
}
