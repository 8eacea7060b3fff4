package de.calsator.neofab.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.function.Consumer;

/** Eine Konfigurationsbeschreibung, die eine Mod über {@code ModContainer.registerConfig} anmeldet. */
public interface IConfigSpec {
    /** Übernimmt die Werte aus den gelesenen Daten; fehlende oder abgelehnte ersetzt sie in den Daten
     *  durch ihre Vorgabe (abgelehnte werden gemeldet). false, wenn die Daten dabei geändert wurden. */
    boolean laden(CommentedConfig daten, Consumer<String> melden);

    /** Vergisst die übernommenen Werte; danach gelten die Vorgaben. */
    void entladen();
}
