package de.calsator.neofab.fml.config;

/** Eine Konfigurationsbeschreibung, die eine Mod über {@code ModContainer.registerConfig} anmeldet. */
public interface IConfigSpec {
}
