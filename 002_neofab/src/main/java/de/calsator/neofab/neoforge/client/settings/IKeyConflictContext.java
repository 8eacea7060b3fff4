package de.calsator.neofab.neoforge.client.settings;

public interface IKeyConflictContext {
}
