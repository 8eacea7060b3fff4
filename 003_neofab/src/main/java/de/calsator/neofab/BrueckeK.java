/*
 * Gathers client-side entry points that take loosely typed Object arguments, cast them to the
 * concrete Minecraft, Fabric or module types and pass them on. Field reads, GUI submissions and
 * render data go to Klient; key-mapping modifier and conflict-context bookkeeping goes to
 * TastenZusatz; model and baking work goes straight to the model or baking classes. A screen's
 * integer fields read as 0 when absent. When a key is changed, modifier and context are always
 * stored before the key itself.
 */
package de.calsator.neofab;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quadrant;

import de.calsator.neofab.neoforge.client.model.DelegateBlockStateModel;
import de.calsator.neofab.neoforge.client.model.standalone.StandaloneModelLoader;
import de.calsator.neofab.neoforge.client.settings.IKeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.CuboidRotation;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

/** Bruecke-K: Klient-Brücken (Rendering, GUI, Modelle, Tasten, Lokalisierung). */
public final class BrueckeK {
    private BrueckeK() {}
    public static Object blockModelResolver(Object resolver) { return Klient.blockModelResolver(); }
    /**
     * The key object must be a KeyMapping, or the cast throws; the match itself, including any
     * stored modifier, is decided by TastenZusatz.passt.
     */
    public static boolean keyMatches(Object key, InputConstants.Key code) { return TastenZusatz.passt((KeyMapping) key, code); }
    /**
     * Reads the screen's hoveredSlot field by name; a null field value passes through as null,
     * since casting null does not throw.
     */
    public static Slot hoveredSlot(Object screen) { return (Slot) Klient.feld(screen, "hoveredSlot"); }
    /**
     * This and the next three getters share one rule: a missing or null field reads as 0, so
     * callers doing layout arithmetic never unbox null.
     */
    public static int screen_getImageHeight(Object screen) { Integer v = Klient.feld(screen, "imageHeight"); return v == null ? 0 : v; }
    public static int screen_getImageWidth(Object screen) { Integer v = Klient.feld(screen, "imageWidth"); return v == null ? 0 : v; }
    public static int screen_getLeftPos(Object screen) { Integer v = Klient.feld(screen, "leftPos"); return v == null ? 0 : v; }
    public static int screen_getTopPos(Object screen) { Integer v = Klient.feld(screen, "topPos"); return v == null ? 0 : v; }
    public static ScreenRectangle scissorPeek(Object ge) { return Klient.schere(ge); }
    public static void guiElement(Object ge, GuiElementRenderState s) { Klient.guiElement(ge, s); }
    public static void guiPip(Object ge, PictureInPictureRenderState s) { Klient.guiBild(ge, s); }
    public static void entityImInventar(GuiGraphicsExtractor gfx, int x1,int y1,int x2,int y2,int scale,float a,float mx,float my, LivingEntity e){ Klient.wesenImInventar(gfx,x1,y1,x2,y2,scale,a,mx,my,e); }
    public static void creativeTags(Object it, List<?> tags, Object flag) {}
    public static void creativeTooltips(Object it, HolderLookup.Provider reg, List<?> tt, Object flag) {}
    /**
     * The state must be a BlockModelRenderState; light, overlay and outline are forwarded
     * unchanged to its submit.
     */
    public static void submitMultiLayer(Object state, PoseStack ps, SubmitNodeCollector out, int light, int overlay, int outline) {
        ((BlockModelRenderState) state).submit(ps, out, light, overlay, outline);
    }
    public static void submitMultiLayerBlockModel(Object renderer, PoseStack ps, List<?> models, boolean shaded, int[] tintLayers, int light, int overlay, int outline) {
        Klient.mehrschichtig(renderer, ps, models, shaded, tintLayers, light, overlay, outline);
    }
    public static NativeImage originalImage(Object loaded) {
        return (NativeImage) Klient.feld(loaded, "originalImage");
    }
    /**
     * Turns the selected language code into a Java Locale by splitting at the underscore and
     * upper-casing the region with the root locale.
     */
    public static Locale javaLocale(Object langManager) {
        String code = ((LanguageManager) langManager).getSelected();
        String[] p = code.split("_");
        // Example: "en_us" splits into ["en", "us"] and gives Locale.of("en", "US"); a code
        // without an underscore keeps only the language part.
        return p.length > 1 ? Locale.of(p[0], p[1].toUpperCase(Locale.ROOT)) : Locale.of(p[0]);
    }
    public static Object pipelineBuilder(Object pipeline) { return Klient.pipelineBuilder(pipeline); }
    public static QuadCollection geometrieBacken(Object geom, TextureSlots ts, ModelBaker b, ModelState st, ModelDebugName dn, ContextMap ctx) {
        return ((UnbakedGeometry) geom).bake(ts, b, st, dn);
    }
    public static Object geometryKey(Object model, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource rnd) {
        // The model must implement FabricBlockStateModel; the key it creates is returned as a
        // plain Object for the caller to compare or store.
        return ((FabricBlockStateModel) model).createGeometryKey(level, pos, state, rnd);
    }
    public static int materialFlags3(Object model, BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // A DelegateBlockStateModel is asked with level, position and state, so its flags can
        // depend on where the block sits; any other model falls back to its position-independent
        // materialFlags.
        return model instanceof DelegateBlockStateModel d ? d.materialFlags(level, pos, state)
                : ((BlockStateModel) model).materialFlags();
    }
    public static Material.Baked particleMaterial3(Object model, BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // The particle material is asked of the model for this exact position and state, so
        // position-dependent models can give different particles.
        return ((FabricBlockStateModel) model).particleMaterial(level, pos, state);
    }
    public static Object renderDataGet(Object partRenderState, ContextKey<?> key) {
        // Looks the key up in the per-state map that Klient keeps; an absent key gives null, as
        // HashMap.get does.
        return Klient.renderDaten(partRenderState).get(key);
    }

    public static void renderDataSet(Object partRenderState, ContextKey<?> keyObj, Object value) {
        // Writes into the same per-state map that renderDataGet reads, so a value set here is
        // visible to later reads on the same state object.
        Klient.renderDaten(partRenderState).put(keyObj, value);
    }
    public static float renderPartialTick(Object renderer) {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
    /**
     * Builds the button straight from the builder, so every field that AdapterK can read is the
     * one the new button uses.
     */
    public static Button neuButton(Button.Builder b) { return b.build(); }
    public static BakedQuad quadBacken(ModelBaker.Interner interner, Vector3fc f, Vector3fc t, CuboidFace.UVs uvs, Quadrant q, BakedQuad.MaterialInfo mi, Direction dir, ModelState state, CuboidRotation rot, Object geomCol) {
        return FaceBakery.bakeQuad(interner, f, t, uvs, q, mi, dir, state, rot);
    }
    public static FluidModel.Unbaked neuFluidModell(Material still, Material flowing, Material overlay, Object tintSource) {
        // The tint source must be a BlockTintSource, or the cast throws.
        return new FluidModel.Unbaked(still, flowing, overlay, (BlockTintSource) tintSource);
    }
    /**
     * Order matters: modifier and conflict context are stored first, then the key is set, then
     * KeyMapping.resetMapping rebuilds the shared key lookup so the new binding is found on the
     * next key press.
     */
    public static void tasteSetzen(Object km, Object konflikt, InputConstants.Key key) { TastenZusatz.modifikatorSetzen(km, konflikt); ((KeyMapping) km).setKey(key); KeyMapping.resetMapping(); }
    public static void tastenKontextSetzen(Object km, Object ctx) { TastenZusatz.kontextSetzen(km, ctx); }
    public static KeyModifier tastenModifikator(Object km) { return TastenZusatz.modifikator(km); }
    public static IKeyConflictContext tastenKontext(Object km) { return TastenZusatz.kontext(km); }
    /**
     * Creates the vanilla mapping from type and code, then TastenZusatz.merken attaches the
     * modifier and conflict context and returns the mapping for the caller to register.
     */
    public static KeyMapping neuTasteMod(String description, Object conflictContext, Object modifier, InputConstants.Type type, int keyCode, KeyMapping.Category category) {
        return TastenZusatz.merken(new KeyMapping(description, type, keyCode, category), conflictContext, modifier);
    }
    public static KeyMapping neuTasteModTaste(String description, Object conflictContext, Object modifier, InputConstants.Key key, KeyMapping.Category category) {
        // Same as neuTasteMod, but splits the given Key into its type and value before building
        // the mapping.
        return TastenZusatz.merken(new KeyMapping(description, key.getType(), key.getValue(), category), conflictContext, modifier);
    }
    public static StandaloneModelLoader.BakedModels einzelModelle(Object br) {
        // Wraps the bakery's baking result so standalone models can be read from it; the argument
        // must be a ModelBakery.BakingResult.
        return new StandaloneModelLoader.BakedModels((ModelBakery.BakingResult) br);
    }
}
