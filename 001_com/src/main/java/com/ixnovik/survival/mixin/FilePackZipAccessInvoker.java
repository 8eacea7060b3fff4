/*
 * Mixin invoker that lets FilePackResourcesListingMixin call the private getOrCreateZipFile on a
 * pack's shared zip access. A null result makes that listing report nothing.
 */
package com.ixnovik.survival.mixin;

import java.util.zip.ZipFile;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link FilePackResources.SharedZipFileAccess#getOrCreateZipFile()} for the
 * pack listing mixin.
 */
@Mixin(FilePackResources.SharedZipFileAccess.class)
public interface FilePackZipAccessInvoker {
    @Invoker("getOrCreateZipFile")
    ZipFile dtcSurvival$getOrCreateZipFile();
}
