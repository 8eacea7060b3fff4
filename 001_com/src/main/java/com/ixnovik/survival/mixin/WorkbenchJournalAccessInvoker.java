/*
 * Exposes SavedDataStorage's getDataFile through an invoker and uses it to resolve the file path
 * for the fixed saved-data id b7_survival:workbench_lockpick.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.station.WorkbenchJournalAccess;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SavedDataStorage.class)
public abstract class WorkbenchJournalAccessInvoker implements WorkbenchJournalAccess {
    @Invoker("getDataFile") public abstract Path dtc$workbenchNativeDataFile(Identifier id);
    @Override public final Path dtc$workbenchJournalFile() {
        return dtc$workbenchNativeDataFile(Identifier.fromNamespaceAndPath("b7_survival", "workbench_lockpick"));
    }
}
