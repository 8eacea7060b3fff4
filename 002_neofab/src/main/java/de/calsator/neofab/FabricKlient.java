/*
 * Adds and removes widgets of a screen through the widget list that Fabric's Screens gives for it.
 */
package de.calsator.neofab;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Klient-Aufrufe über Fabric: Widgets eines Bildschirms hinzufügen und entfernen. */
public final class FabricKlient {
    private FabricKlient() {
    }

    public static void widgetDazu(Screen bildschirm, GuiEventListener widget) {
        // Only AbstractWidget instances fit Fabric's widget list, so any other listener is skipped
        // without an error.
        if (widget instanceof AbstractWidget w) Screens.getWidgets(bildschirm).add(w);
    }

    public static void widgetWeg(Screen bildschirm, GuiEventListener widget) {
        // A widget that is not on the screen leaves the list as it was, since List.remove changes
        // nothing then.
        if (widget instanceof AbstractWidget w) Screens.getWidgets(bildschirm).remove(w);
    }
}
