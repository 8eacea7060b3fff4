/*
 * Cancels vanilla listResources at its head and lists a zip pack's resources from a cached
 * ZipListingIndex instead. Each call gets the zip through FilePackZipAccessInvoker and refreshes
 * the index with ZipListingIndex.of, storing the result in a volatile field. It then reports each
 * entry under the requested namespace and path as an Identifier with an IoSupplier reading that
 * entry.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.resource.ZipListingIndex;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces {@link FilePackResources#listResources}, listing entries from a cached
 * {@link ZipListingIndex} of the pack's zip file.
 */
@Mixin(FilePackResources.class)
public abstract class FilePackResourcesListingMixin {

    @Shadow
    @Final
    private static Logger LOGGER;

    @Shadow
    @Final
    private FilePackResources.SharedZipFileAccess zipFileAccess;

    @Shadow
    private String addPrefix(String location) {
        throw new AssertionError("shadowed");
    }

    /**
     * Holds the index built by the last listing, and is null before the first one. It is volatile
     * so that a listing on one thread sees an index stored by another.
     */
    @Unique
    private volatile ZipListingIndex dtcSurvival$listingIndex;

    @Inject(method = "listResources", at = @At("HEAD"), cancellable = true)
    private void dtcSurvival$listFromIndex(
            PackType packType, String namespace, String path, PackResources.ResourceOutput output, CallbackInfo ci) {
        // Cancelling up front means vanilla's listing never runs, even when the zip is unavailable
        // and nothing is reported.
        ci.cancel();
        ZipFile zipFile = ((FilePackZipAccessInvoker) (Object) zipFileAccess).dtcSurvival$getOrCreateZipFile();
        if (zipFile == null) {
            return;
        }
        // The previous index and the current zip go to of, and whatever it returns becomes the
        // cached index for the next call.
        ZipListingIndex index = ZipListingIndex.of(dtcSurvival$listingIndex, zipFile);
        dtcSurvival$listingIndex = index;
        // Identifier paths are relative to the namespace directory, as in vanilla.
        String base = addPrefix(packType.getDirectory() + "/" + namespace + "/");
        // Example: with directory data, namespace ns and path recipe, base is
        // addPrefix("data/ns/") and subPrefix is base plus "recipe/". The trailing slash keeps
        // entries under "recipes/" from matching.
        String subPrefix = base + path + "/";
        for (ZipEntry entry : index.filesUnder(base)) {
            String fullPath = entry.getName();
            if (!fullPath.startsWith(subPrefix)) {
                continue;
            }
            // Only base is stripped, so the entry base + "recipe/a.json" gets the identifier path
            // "recipe/a.json".
            String inside = fullPath.substring(base.length());
            // tryBuild returns null for an invalid path. Such an entry is logged and skipped
            // without ending the listing.
            Identifier id = Identifier.tryBuild(namespace, inside);
            if (id != null) {
                output.accept(id, IoSupplier.create(zipFile, entry));
            } else {
                LOGGER.warn("Invalid path in datapack: {}:{}, ignoring", namespace, inside);
            }
        }
    }
}
