/*
 * Collects accesses to client internals: field reads through Ref, the scissor stack and GUI render
 * state of a GuiGraphicsExtractor, entity drawing in the inventory, and pipeline builders. It also
 * keeps a side table, RD, that gives each state object its own key-value map without adding a
 * field to that object. Entries in RD are weakly tied to their state.
 */
package de.calsator.neofab;

import com.mojang.blaze3d.pipeline.RenderPipeline;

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

/** Zentrale Adapter-Brücke zum Klienten-Code: Resolver, GUI-Extraktionen,
 *  Scissor-Stapel u. a. – versionsabhängige Zugriffspunkte an einer Stelle. */
public final class Klient {
    private Klient() {}
    /** Der BlockModelResolver des Minecraft-Objekts (Feld {@code blockModelResolver}). */
    public static Object blockModelResolver() {
        // Reads the field on every call, so the result is always the client's current resolver
        // rather than a stored copy.
        return Ref.feld(Minecraft.getInstance(), "blockModelResolver");
    }
    /**
     * Generic pass-through to Ref.feld; the unchecked cast means a wrong target type fails only
     * where the caller uses the value.
     */
    public static <T> T feld(Object objekt, String name) {
        return Ref.feld(objekt, name);
    }
    /** Oberste Scissor-Area einer GuiGraphicsExtractor-Instanz ({@code scissorStack.peek()}). */
    public static ScreenRectangle schere(Object gfx) {
        Object stapel = Ref.feld(gfx, "scissorStack");
        // A missing stack and any runtime failure of the reflective peek both give null, so
        // callers must treat null as having no scissor area.
        try { return stapel == null ? null : (ScreenRectangle) Ref.aufruf(stapel, "peek", new Class<?>[0]); }
        catch (RuntimeException e) { return null; }
    }
    /** GUI-Elemente werden an den {@code guiRenderState} des Extraktors gereicht. */
    public static void guiElement(Object gfx, GuiElementRenderState s) {
        Object grs = Ref.feld(gfx, "guiRenderState");
        // Does nothing when the extractor yields no guiRenderState; the parameter-type array picks
        // the addGuiElement overload that takes a GuiElementRenderState.
        if (grs != null) Ref.aufruf(grs, "addGuiElement", new Class<?>[]{GuiElementRenderState.class}, s);
    }
    public static void guiBild(Object gfx, PictureInPictureRenderState s) {
        Object grs = Ref.feld(gfx, "guiRenderState");
        // Same path as guiElement, but hands the state to addPicturesInPictureState.
        if (grs != null) Ref.aufruf(grs, "addPicturesInPictureState", new Class<?>[]{PictureInPictureRenderState.class}, s);
    }
    /** Zeichnet ein Wesen im Inventar, das der Maus folgt. */
    public static void wesenImInventar(GuiGraphicsExtractor gfx, int x1,int y1,int x2,int y2,int scale,float rotX,float mx,float my, LivingEntity e) {
        InventoryScreen.extractEntityInInventoryFollowsMouse(gfx, x1,y1,x2,y2,scale,rotX,mx,my,e);
    }
    /** Mehrschichtiges Block-Modell-Rendern hat hier keine Entsprechung; bleibt leer. */
    public static void mehrschichtig(Object blockRenderer, Object item, List<?> layers, boolean gemischt, int[] clientExt, int light, int overlay, int glint) {
    }
    /** RenderPipeline-Baukasten (Builder ueber {@code RenderPipeline.builder(Snippet)}). */
    public static Object pipelineBuilder(Object pipeline) {
        RenderPipeline p = (RenderPipeline) pipeline;
        // Copies every property of the given pipeline into a snippet; colour target and
        // depth-stencil use Optional.ofNullable, so a null from those getters becomes empty
        // instead of making Optional.of throw.
        var snippet = new RenderPipeline.Snippet(
                Optional.of(p.getVertexShader()), Optional.of(p.getFragmentShader()),
                Optional.of(p.getShaderDefines()), Optional.of(p.getSamplers()),
                Optional.of(p.getUniforms()), Optional.ofNullable(p.getColorTargetState()),
                Optional.ofNullable(p.getDepthStencilState()), Optional.of(p.getPolygonMode()),
                Optional.of(p.isCull()), Optional.of(p.getVertexFormat()),
                Optional.of(p.getVertexFormatMode()));
        // The builder starts from that snippet with the same location, so a caller can change
        // single settings and build a variant of the original pipeline.
        return RenderPipeline.builder(snippet).withLocation(p.getLocation());
    }
    /** Renderdaten: feldloser Träger am State (key → value), per WeakHashMap an State gebunden. */
    private static final Map<Object, Map<Object, Object>> RD =
            Collections.synchronizedMap(new WeakHashMap<>());
    public static Map<Object, Object> renderDaten(Object state) {
        // Creates the inner map on first access, so even a plain read through renderDataGet leaves
        // an empty map for that state.
        return RD.computeIfAbsent(state, k -> new HashMap<>());
    }
}
