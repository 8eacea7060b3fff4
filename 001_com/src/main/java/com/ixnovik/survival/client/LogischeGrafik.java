/*
 * Creates child GuiGraphicsExtractor instances that have their own logical width and height but
 * write into the same GuiRenderState as an outer extractor. Private fields of GuiGraphicsExtractor
 * are read by reflection and resolved once when the class loads. Callers create a child with kind,
 * draw with it, then call abschliessen, which flushes the child's deferred elements and passes a
 * requested cursor outward.
 */
package com.ixnovik.survival.client;

import com.mojang.blaze3d.platform.cursor.CursorType;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/**
 * Erzeugt Kind-Extraktoren mit eigener logischer Groesse, die in denselben
 * GuiRenderState zeichnen wie der aeussere Extraktor.
 */
public final class LogischeGrafik {
	private static final Field RENDER_STATE = feld("guiRenderState");
	private static final Field CURSOR = feld("pendingCursor");
	private static final Field UNTERDRUECKT = feld("mouseSuppressed");

	private LogischeGrafik() {
	}

	private static Field feld(String name) {
		try {
			var feld = GuiGraphicsExtractor.class.getDeclaredField(name);
			feld.setAccessible(true);
			return feld;
		} catch (ReflectiveOperationException e) {
			// Throwing here makes class initialisation fail, so an absent field shows up
			// immediately rather than on the first draw.
			throw new IllegalStateException("GuiGraphicsExtractor." + name + " fehlt (26.4-Port)", e);
		}
	}

	public static GuiGraphicsExtractor kind(GuiGraphicsExtractor aussen, int logischeBreite, int logischeHoehe) {
		try {
			var kind = new GuiGraphicsExtractor(Minecraft.getInstance(),
							(GuiRenderState) RENDER_STATE.get(aussen),
							logischeBreite,
							logischeHoehe);
			// Eine unterdrueckte Maus an das Kind weitergeben.
			if (UNTERDRUECKT.getBoolean(aussen)) {
				UNTERDRUECKT.setBoolean(kind, true);
			}
			return kind;
		} catch (IllegalAccessException roh) {
			throw new IllegalStateException(roh);
		}
	}

	public static void abschliessen(GuiGraphicsExtractor aussen, GuiGraphicsExtractor kind) {
		kind.extractDeferredElements();
		try {
			var cursor = (CursorType) CURSOR.get(kind);
			// Einen vom Kind angeforderten Cursor an den aeusseren Extraktor weiterreichen.
			if (cursor != null && cursor != CursorType.DEFAULT) {
				aussen.requestCursor(cursor);
			}
		} catch (IllegalAccessException roh) {
			throw new IllegalStateException(roh);
		}
	}
}
