/*
 * Where a key mapping is in force, and which other contexts it can clash with.
 */
package de.calsator.neofab.neoforge.client.settings;

public interface IKeyConflictContext {
    /** Whether mappings of this context act right now. */
    boolean isActive();

    /** Whether a mapping of this context can clash with one of the other context on the same key. */
    boolean conflicts(IKeyConflictContext other);
}
