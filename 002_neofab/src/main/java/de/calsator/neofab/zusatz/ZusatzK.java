package de.calsator.neofab.zusatz;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** Klient-Zusätze: NeoForges Tooltip mit Stapel, auf Vanillas Tooltip fürs nächste Bild abgebildet. */
public final class ZusatzK {
    private ZusatzK() {
    }

    /** Zeigt den Tooltip eines Stapels beim nächsten Bild an der Mausposition. */
    public static void tooltip(GuiGraphicsExtractor grafik, Font schrift, List<Component> zeilen,
                               Optional<TooltipComponent> bild, ItemStack stapel, int x, int y) {
        grafik.setTooltipForNextFrame(schrift, zeilen, bild, x, y);
    }
}
