/*
 * Moves buttons labelled with vivecraft.gui translation keys to the end of their row of square
 * icon buttons and widens them to fit their text. ordnenIntern finds these buttons with schluessel
 * and picks one as the anchor. It then gathers every square button that shares the anchor's Y and
 * size, and lays the row out again from its leftmost X. The widgets are changed in place.
 */
package com.ixnovik.survival.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class B7VrKnopf {
	private B7VrKnopf() {
	}

	public static void ordnen(Screen screen) {
		// Errors are dropped too, so a failure partway through leaves the buttons partly moved.
		try {
			ordnenIntern(screen);
		} catch (Throwable ignorieren) {
			// Dritt-GUI darf hier niemals brechen.
		}
	}

	/**
	 * Yields a key only for translatable messages; literal or null messages give null, so those
	 * buttons never count as Vivecraft.
	 */
	private static String schluessel(AbstractButton knopf) {
		Component text = knopf.getMessage();
		return text != null && text.getContents() instanceof TranslatableContents inhalt
				? inhalt.getKey()
				: null;
	}

	private static boolean istVivecraft(AbstractButton knopf) {
		String key = schluessel(knopf);
		return key != null && key.startsWith("vivecraft.gui.");
	}

	private static void ordnenIntern(Screen screen) {
		List<AbstractButton> viveKnoepfe = new ArrayList<>();
		for (GuiEventListener kind : screen.children()) {
			if (kind instanceof AbstractButton knopf && istVivecraft(knopf)) {
				viveKnoepfe.add(knopf);
			}
		}
		if (viveKnoepfe.isEmpty()) {
			return;
		}

		// Anker: VR wenn vorhanden, sonst der erste Vivecraft-Knopf
		AbstractButton anker = null;
		// The loop has no break, so if several buttons carry vivecraft.gui.vr, the last one
		// becomes the anchor.
		for (AbstractButton knopf : viveKnoepfe) {
			if ("vivecraft.gui.vr".equals(schluessel(knopf))) {
				anker = knopf;
			}
		}
		if (anker == null) {
			anker = viveKnoepfe.get(0);
		}

		int zeile = anker.getY();
		int kante = anker.getHeight();
		// Only a square anchor is handled, for example 20x20; a 0-high or 98x20 anchor leaves the
		// screen untouched.
		if (kante <= 0 || anker.getWidth() != kante) {
			return;
		}

		// Die Reihe des Ankers einsammeln, nach X sortieren
		List<AbstractButton> reihe = new ArrayList<>();
		for (GuiEventListener kind : screen.children()) {
			if (kind instanceof AbstractButton k
					&& k.getY() == zeile && k.getHeight() == kante && k.getWidth() == kante) {
				reihe.add(k);
			}
		}
		reihe.sort(Comparator.comparingInt(AbstractWidget::getX));
		if (reihe.isEmpty()) {
			return;
		}
		int x = reihe.get(0).getX();
		int abstand = 6;
		if (reihe.size() >= 2) {
			// The gap comes from the first two buttons: X 100 and 124 with edge 20 give 4; overlap
			// or a gap over 24 keeps the default 6.
			int messung = reihe.get(1).getX() - reihe.get(0).getX() - kante;
			if (messung >= 0 && messung <= 24) {
				abstand = messung; // gemessener Abstand der Reihe bleibt erhalten
			}
		}
		Font schrift = Minecraft.getInstance().font;

		// Reihenfolge: sichtbare normale Knöpfe, dann sichtbare Vivecraft-Knöpfe, unsichtbare ans Ende
		List<AbstractButton> normale = new ArrayList<>();
		List<AbstractButton> viveSichtbar = new ArrayList<>();
		List<AbstractButton> viveUnsichtbar = new ArrayList<>();
		for (AbstractButton k : reihe) {
			if (!k.visible) viveUnsichtbar.add(k);
			else if (viveKnoepfe.contains(k)) viveSichtbar.add(k);
			else normale.add(k);
		}

		// Normal buttons keep their square size: starting at 100 with edge 20 and gap 4, they land
		// at 100, 124 and 148.
		for (AbstractButton k : normale) {
			k.setX(x);
			x += kante + abstand;
		}
		for (AbstractButton k : viveSichtbar) {
			int breite = breite(k, schrift, kante);
			k.setWidth(breite);
			k.setX(x);
			x += breite + abstand;
		}
		// Hidden buttons all share the final X without advancing it, and only the Vivecraft ones
		// among them are resized.
		for (AbstractButton k : viveUnsichtbar) {
			if (viveKnoepfe.contains(k)) k.setWidth(breite(k, schrift, kante));
			k.setX(x);
		}
	}

	private static int breite(AbstractButton knopf, Font schrift, int kante) {
		// Text width plus 20 padding, never below the edge: text 30 wide gives 50, and empty text
		// gives the edge.
		return Math.max(kante, schrift.width(knopf.getMessage()) + 20);
	}
}
