/*
 * Gives client code access to engine internals that are not public. Most helpers read a private
 * field of a given object by name through Ref, then call a method on it reflectively, so they
 * depend on those field and method names existing at runtime. The GUI helpers share one pattern:
 * read the guiRenderState field of the passed object, then hand it an element, doing nothing when
 * the field reads null. A weak per-object map keeps extra render data, and pipelineBuilder turns
 * an existing render pipeline back into a builder.
 */
package de.calsator.neofab;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.world.entity.LivingEntity;

/**
 * Klientenseitige Hilfsaufrufe, größtenteils über Reflexion auf private Felder und Methoden.
 */
public final class Klient {
    private Klient() {}

    /** Liest den Blockmodelllöser des Klienten. */
    public static Object blockModelResolver() {
        // The result is untyped, so callers must cast it to the resolver type they expect.
        return Ref.feld(Minecraft.getInstance(), "blockModelResolver");
    }

    /** Liest ein privates Feld. */
    @SuppressWarnings("unchecked")
    public static <T> T feld(Object objekt, String name) {
        // The cast is unchecked because of erasure, so a wrong T fails only with a
        // ClassCastException where the caller assigns the result.
        return (T) Ref.feld(objekt, name);
    }

    /**
     * Die oberste Schere des Scherenstapels als {@link ScreenRectangle}, oder {@code null},
     * wenn es keinen Stapel gibt oder der Aufruf scheitert.
     */
    public static ScreenRectangle schere(Object erzeuger) {
        // This read sits outside the try, so only failures of the peek call below are turned into
        // null.
        Object stapel = feld(erzeuger, "scissorStack");
        try {
            // An empty Class array selects the no-argument peek; any RuntimeException from that
            // reflective call yields null, as does a null stack.
            return stapel == null ? null : (ScreenRectangle) Ref.aufruf(stapel, "peek", new Class<?>[0]);
        } catch (RuntimeException fehler) {
            return null;
        }
    }

    /** Reiht ein GUI-Element in den GUI-Renderzustand ein. */
    public static void guiElement(Object erzeuger, GuiElementRenderState element) {
        Object zustand = feld(erzeuger, "guiRenderState");
        if (zustand != null) {
            // The Class array gives the declared parameter type that selects the method, so it
            // names GuiElementRenderState rather than the element's runtime class.
            Ref.aufruf(zustand, "addGuiElement", new Class<?>[]{GuiElementRenderState.class}, element);
        }
    }

    /** Reiht ein Bild-im-Bild-Element in den GUI-Renderzustand ein. */
    public static void guiBild(Object erzeuger, PictureInPictureRenderState bild) {
        Object zustand = feld(erzeuger, "guiRenderState");
        if (zustand != null) {
            Ref.aufruf(zustand, "addPicturesInPictureState", new Class<?>[]{PictureInPictureRenderState.class}, bild);
        }
    }

    /** Zeichnet ein Wesen im Inventar, das der Maus folgt. */
    public static void wesenImInventar(
            GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2,
            int groesse, float versatz, float mx, float my, LivingEntity wesen) {
        InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, x1, y1, x2, y2, groesse, versatz, mx, my, wesen);
    }

    /** Mehrschichtiges Modellzeichnen; hier ohne Wirkung. */
    public static void mehrschichtig(
            Object gen, Object level, List<?> schichten, boolean ohneHohlwangen,
            int[] lichter, int x, int y, int z) {
    }

    /**
     * Keys are held weakly, so an entry disappears once its key object is collected; the
     * synchronized wrapper guards only the outer map, while the inner HashMaps are not
     * synchronized.
     */
    private static final Map<Object, Map<Object, Object>> RD =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Renderdaten je Objekt; die Schlüssel werden nur schwach gehalten. */
    public static Map<Object, Object> renderDaten(Object erzeuger) {
        // The first call for an object creates an empty map and later calls return that same map;
        // keys match by equals and hashCode, so two equal objects share one map.
        return RD.computeIfAbsent(erzeuger, z -> new HashMap<>());
    }

    public static Object pipelineBuilder(Object rohrleitung) {
        var r = (RenderPipeline) rohrleitung;
        // Die Farbziele werden auf mindestens acht Einträge aufgefüllt; die tatsächliche
        // Anzahl wird mitgegeben.
        var babylonisch = r.getColorTargetStates();
        // Example: with three colour targets the copy has eight entries, the last five null, and 3
        // is passed as the count; with ten targets the copy keeps all ten.
        var kastriert = Arrays.copyOf(babylonisch, Math.max(8, babylonisch.length));
        var hülse = new RenderPipeline.Snippet(
                Optional.of(r.getVertexShader()),
                Optional.of(r.getFragmentShader()),
                Optional.of(r.getShaderDefines()),
                Optional.of(r.getBindGroupLayouts()),
                kastriert,
                babylonisch.length,
                Optional.ofNullable(r.getDepthStencilState()),
                Optional.of(r.getPolygonMode()),
                Optional.of(r.isCull()),
                r.getVertexFormatBindings().clone(),
                Optional.of(r.getPrimitiveTopology()));
        // The builder is returned as Object, so callers cast it back to the builder type; the
        // location is carried over from the source pipeline.
        return RenderPipeline.builder(hülse)
                .withLocation(r.getLocation());
    }
}
