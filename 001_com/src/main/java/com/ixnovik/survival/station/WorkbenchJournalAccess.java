/*
 * Implemented on the level's saved-data storage by WorkbenchJournalAccessInvoker: the file path
 * that the workbench lockpick ledger is saved under, so the ledger can tell whether one exists.
 */
package com.ixnovik.survival.station;

import java.nio.file.Path;

public interface WorkbenchJournalAccess {
    Path dtc$workbenchJournalFile();
}
