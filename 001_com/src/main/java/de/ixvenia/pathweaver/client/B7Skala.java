/*
 * Passt die GUI-Skalierung fuer den Fortschrittsbildschirm an: ist das Fenster bei der gewaehlten
 * Skalierung zu klein fuer das volle Panel (612 x 372 plus Rand), wird die groesste Skalierung
 * gewaehlt, bei der es passt, und die Bildschirmgroesse neu gesetzt. zurueck stellt die vorige
 * Skalierung wieder her. Ohne Aenderung bleibt alles, wie es war.
 */
package de.ixvenia.pathweaver.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class B7Skala {
    /** Die Skalierung vor anwenden; 0, solange nichts geaendert wurde. */
    private static int vorher;

    private B7Skala() {}

    public static void anwenden(Screen screen) {
        Window window = Minecraft.getInstance().getWindow();
        int aktuell = (int) window.getGuiScale();
        int passend = aktuell;
        while (passend > 1 && (window.getWidth() / passend < SkillTreeOverviewLayout.MAX_WIDTH + 12
                || window.getHeight() / passend < SkillTreeOverviewLayout.MAX_HEIGHT + 12)) {
            passend--;
        }
        if (passend == aktuell) return;
        if (vorher == 0) vorher = aktuell;
        window.setGuiScale(passend);
        screen.width = window.getGuiScaledWidth();
        screen.height = window.getGuiScaledHeight();
    }

    public static void zurueck() {
        if (vorher == 0) return;
        Minecraft.getInstance().getWindow().setGuiScale(vorher);
        vorher = 0;
    }
}
