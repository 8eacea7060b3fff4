/*
 * Draws a looping slideshow behind the title screen and styles its menu buttons. render drives
 * each frame from one clock that starts at its first call. It checks, once per resource manager,
 * that every still and the grade overlay resolve, and warms textures. It then layers a dark fill,
 * the current still with its zoom and pan, the grade, ash, grain, the letterbox bars and the shot
 * caption. Button hover weights live in a weak map that hoverAmount advances and lastHoverAmount
 * reads; all state is static and shared by every caller.
 */
package com.ixnovik.survival.client;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** The title screen's cinematic backdrop: a rotation of stills with slow zoom and pan moves,
 *  a colour grade, drifting ash, film grain, a letterbox that opens on first contact and a
 *  caption per shot. Nothing is drawn while any still or the grade overlay is missing from
 *  the current resource set. */
public final class DtcTitleCinematic {
    /**
     * Pixel size of every still; drawShot scales this box to cover the screen and uses it as both
     * the drawn region and the texture size.
     */
    static final int HERO_WIDTH = 2240;
    static final int HERO_HEIGHT = 1260;

    /**
     * render picks the shot as elapsed / SHOT_MILLIS modulo the shot count, so one loop through
     * the eight shots lasts 76 seconds.
     */
    static final long SHOT_MILLIS = 9500L;
    static final long FADE_IN_MILLIS = 1100L;
    static final long FADE_OUT_MILLIS = 800L;
    // The very first shot fades in more slowly than later cuts.
    static final long OPENING_FADE_MILLIS = 1600L;

    static final int ACCENT = 0xFFC8372D;
    static final int LABEL = 0xFFEAE6DE;
    static final int LABEL_HOT = 0xFFFFFFFF;

    private static final Identifier GRADE_OVERLAY = texture("backdrops/title_grade_overlay.png");
    private static final Identifier MENU_FADE = texture("title/menu_fade.png");
    private static final Identifier FILM_GRAIN = texture("title/film_grain.png");
    /** Edge length of the film grain tile. */
    static final int GRAIN_SIZE = 128;
    // Resting letterbox bar height as a fraction of the screen height, and its opening time.
    static final float LETTERBOX = 0.058F;
    static final long LETTERBOX_MILLIS = 1800L;

    /**
     * One camera move per still: the image scales from {@code zoomFrom} to {@code zoomTo}
     * while it pans across the overflow (0 = the left/top edge, 1 = the right/bottom edge
     * of the overflow window).
     */
    record Shot(String id, Identifier texture, float zoomFrom, float zoomTo,
            float panFromX, float panToX, float panFromY, float panToY) {}

    /**
     * Played in list order and looped; every zoom value here exceeds 1, so the scaled still is
     * larger than the screen on both axes and panning never exposes an edge.
     */
    static final List<Shot> SHOTS = List.of(
            new Shot("desert_highway", texture("backdrops/title_desert_highway.png"), 1.03F, 1.12F, 0.50F, 0.53F, 0.46F, 0.52F),
            new Shot("hospital_gridlock", texture("backdrops/title_hospital_gridlock.png"), 1.12F, 1.03F, 0.42F, 0.50F, 0.40F, 0.48F),
            new Shot("pine_tavern", texture("backdrops/title_pine_tavern.png"), 1.04F, 1.12F, 0.55F, 0.62F, 0.45F, 0.50F),
            new Shot("last_stand", texture("backdrops/title_last_stand.png"), 1.04F, 1.12F, 0.50F, 0.50F, 0.50F, 0.46F),
            new Shot("burnt_skyline", texture("backdrops/title_burnt_skyline.png"), 1.03F, 1.11F, 0.56F, 0.50F, 0.42F, 0.48F),
            new Shot("town_hall", texture("backdrops/title_town_hall.png"), 1.12F, 1.04F, 0.50F, 0.47F, 0.50F, 0.45F),
            new Shot("wasteland_afterglow", texture("backdrops/title_wasteland_afterglow.png"), 1.11F, 1.03F, 0.44F, 0.55F, 0.50F, 0.45F),
            new Shot("moonlit_street", texture("backdrops/title_moonlit_street.png"), 1.10F, 1.03F, 0.55F, 0.48F, 0.45F, 0.50F));

    // Per-widget hover eases keyed by the button instance.
    private static final Map<AbstractButton, Hover> HOVER = new WeakHashMap<>();

    /**
     * Millis of the first render call, or -1 until then; the shot clock, ash and logoReveal all
     * measure from it, and nothing here ever resets it.
     */
    private static long startedAt = -1L;
    /**
     * Result of the most recent render's availability check; isActive reads it, and only render
     * updates it.
     */
    private static boolean active;
    /**
     * Resource manager whose contents the available flag describes; a different instance triggers
     * a fresh check.
     */
    private static ResourceManager inspectedResources;
    private static boolean available;
    /**
     * Index of the next still the opening warm-up loads; reset to 0 whenever resources are
     * re-checked.
     */
    private static int warmed;

    private DtcTitleCinematic() {}

    private static Identifier texture(String path) {
        return Identifier.fromNamespaceAndPath("b7_survival", "textures/gui/" + path);
    }

    /** Paint the cinematic backdrop for one frame. Returns false, drawing nothing, when the
     *  stills or the grade overlay are not resolvable, so callers can keep their own fallback. */
    public static boolean render(GuiGraphicsExtractor extractor, int width, int height) {
        active = stillsAvailable();
        if (!active) {
            return false;
        }
        long now = Util.getMillis();
        if (startedAt < 0L) {
            startedAt = now;
        }
        long elapsed = now - startedAt;
        warmUpcoming(elapsed);
        extractor.fill(0, 0, width, height, 0xFF050709);
        int count = SHOTS.size();
        // Example: elapsed 20000 gives cycle 2 and shotElapsed 1000, so pine_tavern is shown; it
        // is not the opening shot, so its alpha is min(alpha(1000, 1100), alpha(8500, 800)) =
        // min(249, 255) = 249.
        long cycle = elapsed / SHOT_MILLIS;
        long shotElapsed = elapsed - cycle * SHOT_MILLIS;
        Shot shot = SHOTS.get((int) (cycle % count));
        drawShot(extractor, shot, progress(shotElapsed), shotAlpha(shotElapsed, cycle == 0L), width, height);
        // The shared colour grade over the current still.
        extractor.blit(RenderPipelines.GUI_TEXTURED, GRADE_OVERLAY, 0, 0, 0, 0, width, height, 640, 360, 640, 360, -1);
        drawAsh(extractor, width, height, now);
        drawGrain(extractor, width, height, now);
        // Bars are filled after ash and grain so they stay solid black, and before the caption,
        // which sits on the bottom bar.
        int bars = letterbox(height, elapsed);
        if (bars > 0) {
            extractor.fill(0, 0, width, bars, 0xFF000000);
            extractor.fill(0, height - bars, width, height, 0xFF000000);
        }
        drawCaption(extractor, width, height, shot, shotElapsed, cycle);
        return true;
    }

    /** True while the title cinematic is the frame's backdrop and no overlay is shown. */
    public static boolean isActive() {
        return active && Minecraft.getInstance().gui.overlay() == null;
    }

    /** 0..1 position inside the current shot. */
    static float progress(long elapsedInShot) {
        return Mth.clamp(elapsedInShot / (float) SHOT_MILLIS, 0.0F, 1.0F);
    }

    /** The shot envelope: a slower fade-in on the opening shot, the regular one on later
     *  cuts, and a fade-out at the end of each shot. */
    static int shotAlpha(long elapsedInShot, boolean openingShot) {
        // The lower of the two envelopes wins: the fade-in early in the shot, the fade-out in its
        // last 800 ms; at 9100 ms the fade-out side is alpha(400, 800) = 128.
        return Math.min(alpha(elapsedInShot, openingShot ? OPENING_FADE_MILLIS : FADE_IN_MILLIS),
                alpha(SHOT_MILLIS - elapsedInShot, FADE_OUT_MILLIS));
    }

    /** Smoothstep of time/duration, scaled to 0..255. */
    static int alpha(long sinceStart, long durationMillis) {
        float t = Mth.clamp(sinceStart / (float) durationMillis, 0.0F, 1.0F);
        // Callers here always pass positive constant durations, so the division never sees zero.
        return Math.round(255.0F * t * t * (3.0F - 2.0F * t));
    }

    private static void drawShot(GuiGraphicsExtractor extractor, Shot shot, float progress, int alpha, int width, int height) {
        if (alpha <= 0) {
            return;
        }
        // Cover scale times the shot's zoom. At 854 by 480 the cover factor is max(0.38125,
        // 0.38095) = 0.38125, and desert_highway's opening zoom of 1.03 makes it about 0.3927,
        // which gives an image about 879.6 wide.
        float scale = Math.max(width / (float) HERO_WIDTH, height / (float) HERO_HEIGHT)
                * Mth.lerp(progress, shot.zoomFrom, shot.zoomTo);
        float scaledWidth = HERO_WIDTH * scale;
        float scaledHeight = HERO_HEIGHT * scale;
        // Overflow is negative, so a 0..1 pan fraction shifts the image left or up by part of its
        // excess; in the example overflowX is about -25.6, and a 0.5 pan gives panX -12.8.
        float overflowX = width - scaledWidth;
        float overflowY = height - scaledHeight;
        float panX = overflowX * Mth.lerp(progress, shot.panFromX, shot.panToX);
        float panY = overflowY * Mth.lerp(progress, shot.panFromY, shot.panToY);
        // The finally block keeps the pose stack balanced even if blit throws, so later layers are
        // not drawn with this shot's transform.
        extractor.pose().pushMatrix();
        try {
            extractor.pose().translate(panX, panY);
            extractor.pose().scale(scale, scale);
            // The still is blitted at its native size and the pose scale shrinks it; the shot
            // envelope's alpha rides on a white tint.
            extractor.blit(RenderPipelines.GUI_TEXTURED, shot.texture, 0, 0, 0.0F, 0.0F,
                    HERO_WIDTH, HERO_HEIGHT, HERO_WIDTH, HERO_HEIGHT, HERO_WIDTH, HERO_HEIGHT,
                    ARGB.color(Mth.clamp(alpha, 0, 255), 0x00FFFFFF));
        } finally {
            extractor.pose().popMatrix();
        }
    }

    /** A sparse field of small ash flecks falling and swaying on a sine, seeded per fleck. */
    private static void drawAsh(GuiGraphicsExtractor extractor, int width, int height, long millis) {
        double time = (millis - startedAt) / 1000.0;
        for (int index = 0; index < 28; index++) {
            // Each index always hashes to the same value, so a fleck keeps its speed, column,
            // phase, brightness and size for the whole run.
            int hash = mix(0x5A17 + index * 0x2C1B3C6D);
            // The low four bits give a fall speed of 4 to 12.25 units per second.
            float rate = 4.0F + (hash & 0xF) * 0.55F;
            float xBase = Math.floorMod(hash >>> 4, 1000) / 1000.0F;
            float phase = Math.floorMod(hash >>> 12, 1000) / 1000.0F;
            // A wrapping 0..1 fraction of the fall, so each fleck restarts at the top; y runs from
            // 4 above the screen to 4 below it, and x drifts up to 18 units left as the fleck
            // falls.
            float fall = (float) ((time * rate / Math.max(1, height) + phase) % 1.0);
            float y = -4.0F + fall * (height + 8.0F);
            float x = xBase * width + (float) Math.sin(time * 0.35 + index * 1.7) * 9.0F - fall * 18.0F;
            // Base alpha is 26 to 57, faded to zero over the first and last sixth of the fall; at
            // fall 0.05 the factor is 0.3.
            int alpha = Math.round((26 + (hash >>> 20 & 31)) * Math.min(1.0F, Math.min(fall, 1.0F - fall) * 6.0F));
            if (alpha <= 0) {
                continue;
            }
            float size = (hash & 0x40) != 0 ? 1.0F : 0.6F;
            extractor.pose().pushMatrix();
            extractor.pose().translate(x, y);
            extractor.pose().scale(size, size);
            extractor.fill(0, 0, 1, 1, ARGB.color(alpha, 0x00E4DDD2));
            extractor.pose().popMatrix();
        }
    }

    /** The letterbox bars grow from nothing with an ease-out over {@link #LETTERBOX_MILLIS},
     *  ending at the {@link #LETTERBOX} ratio. */
    static int letterbox(int height, long sinceStart) {
        float t = Mth.clamp(sinceStart / (float) LETTERBOX_MILLIS, 0.0F, 1.0F);
        // Cubic ease-out. At height 480 and 900 ms, t is 0.5 and eased is 0.875, so the bars are
        // round(24.36) = 24; they come to rest at round(27.84) = 28.
        float eased = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
        return Math.round(height * LETTERBOX * eased);
    }

    /** Logo fade: starts 800 ms in and runs a smoothstep over 2200 ms. */
    static float logoReveal() {
        // Returns 0 before the first render, because sinceStart is 0 then, and reaches 1 at 3000
        // ms.
        float t = Mth.clamp((sinceStart() - 800L) / 2200.0F, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    static long sinceStart() {
        return startedAt < 0L ? 0L : Util.getMillis() - startedAt;
    }

    /** Low-opacity film grain tiled over the screen, re-offset every 42 ms. */
    private static void drawGrain(GuiGraphicsExtractor extractor, int width, int height, long millis) {
        // The scale is read each frame, so the grain keeps its pixel size after a GUI scale
        // change; a non-positive scale would divide by zero below.
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        if (guiScale <= 0.0) {
            return;
        }
        // Tile period in gui units, so one grain tile covers GRAIN_SIZE framebuffer pixels.
        float tile = (float) (GRAIN_SIZE / guiScale);
        // Hash of a counter that steps every 42 ms; it jumps the tiling by 0 to 127 framebuffer
        // pixels each step, which animates the grain from one texture.
        int hash = mix((int) (millis / 42L & 0x7FFFFFFF) * 0x9E3779B9);
        float seamX = -((float) Math.floorMod(hash, GRAIN_SIZE) / (float) guiScale);
        float seamY = -((float) Math.floorMod(hash >>> 8, GRAIN_SIZE) / (float) guiScale);
        int color = ARGB.color(18, 0x00FFFFFF);
        extractor.pose().pushMatrix();
        try {
            extractor.pose().translate(seamX, seamY);
            // Tiles are laid out in texel units (col * GRAIN_SIZE), and this scale converts them
            // to tile-sized GUI units.
            extractor.pose().scale(tile / (float) GRAIN_SIZE, tile / (float) GRAIN_SIZE);
            // Covers the width plus the negative offset, with one spare tile. At GUI scale 2 the
            // tile is 64, so a width of 854 with seamX -30 needs ceil(884 / 64) + 1 = 15 columns.
            int cols = (int) Math.ceil((width - seamX) / tile) + 1;
            int rows = (int) Math.ceil((height - seamY) / tile) + 1;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    extractor.blit(RenderPipelines.GUI_TEXTURED, FILM_GRAIN, col * GRAIN_SIZE, row * GRAIN_SIZE, 0.0F, 0.0F,
                            GRAIN_SIZE, GRAIN_SIZE, GRAIN_SIZE, GRAIN_SIZE, GRAIN_SIZE, GRAIN_SIZE, color);
                }
            }
        } finally {
            extractor.pose().popMatrix();
        }
    }

    private static void drawCaption(GuiGraphicsExtractor extractor, int width, int height, Shot shot, long elapsed, long cycle) {
        // The caption waits for the still's fade-in to end, fades in over 900 ms and fades out
        // over 700 ms. It is gone by 8500 ms, before the still's own fade-out starts at 8700.
        long captionIn = cycle == 0L ? OPENING_FADE_MILLIS : FADE_IN_MILLIS;
        long captionOut = 8500L;
        if (elapsed < captionIn || elapsed > captionOut) {
            return;
        }
        int opacity = Math.min(alpha(elapsed - captionIn, 900L), alpha(captionOut - elapsed, 700L));
        // Nearly invisible frames are skipped rather than drawn.
        if (opacity < 8) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        Component text = DtcFrontendTypography.heading(
                Component.translatable("screen.b7_survival.frontend.title.shot." + shot.id));
        int textWidth = font.width(text);
        // A fortieth of the width, clamped to 8..24; for example 21 at width 854.
        int margin = Mth.clamp(width / 40, 8, 24);
        // Vertically centred on the resting bottom letterbox bar.
        int barHeight = Math.max(13, Math.round(height * LETTERBOX));
        int baseline = height - barHeight + (barHeight - font.lineHeight) / 2;
        int right = width - margin;
        // A small accent tick to the left of the right-aligned label.
        extractor.fill(right - 8 - textWidth, baseline + 1, right - 8 - textWidth + 2, baseline + font.lineHeight - 1,
                ARGB.color(opacity, 0x00C8372D));
        // The label's alpha is scaled to at most 225 while the tick uses full opacity, so the
        // label stays slightly translucent.
        extractor.text(font, text, right - textWidth, baseline,
                ARGB.color(opacity * 225 / 255, 0x00EAE6DE), true);
    }

    /**
     * Paints the backing of a title-menu button. Narrow buttons get a filled box with an
     * outline that warms with hover; wider ones get a fade strip, plus an accent wash, a
     * bottom rule and a left bar while hovered and active.
     */
    public static void drawTitleButton(GuiGraphicsExtractor extractor, AbstractButton button) {
        int x = button.getX();
        int y = button.getY();
        int buttonWidth = button.getWidth();
        int buttonHeight = button.getHeight();
        if (buttonWidth <= 0 || buttonHeight <= 0) {
            return;
        }
        float hover = hoverAmount(button);
        // The button's own alpha multiplies every layer, so a fading button fades its backing too.
        int mul = Mth.clamp(Math.round(button.getAlpha() * 255.0F), 0, 255);
        // Boxed style for buttons under 74 wide. As hover goes from 0 to 1, fill alpha runs 120 to
        // 180 and outline alpha runs 70 to 220, and the outline turns to the accent colour past
        // half hover.
        if (buttonWidth < 74) {
            extractor.fill(x, y, x + buttonWidth, y + buttonHeight,
                    ARGB.color(mul * (120 + Math.round(60.0F * hover)) / 255, 0x07090B));
            extractor.outline(x, y, buttonWidth, buttonHeight,
                    ARGB.color(mul * (70 + Math.round(150.0F * hover)) / 255,
                    hover > 0.5F ? 0xC8372D : 0xCFC8BC));
            return;
        }
        // Inactive buttons get a fainter strip; hover adds up to 120 to the strip's alpha.
        int strip = button.active ? 70 : 40;
        int washAlpha = strip + Math.round(120.0F * hover);
        extractor.blit(RenderPipelines.GUI_TEXTURED, MENU_FADE, x, y, 0, 0,
                buttonWidth, buttonHeight, 256, 8, 256, 8, ARGB.color(mul * washAlpha / 255, 0x07090B));
        if (hover > 0.01F && button.active) {
            // Accent wash growing from the left edge, and a bottom rule that lengthens with hover.
            int high = Math.min(buttonWidth, 260);
            // The wash starts at 35 percent of min(width, 260) and covers all of it at full hover;
            // a button 200 wide at hover 0.5 gets round(200 * 0.675) = 135.
            int left = Math.round(high * (0.35F + 0.65F * hover));
            extractor.blit(RenderPipelines.GUI_TEXTURED, MENU_FADE, x, y, 0, 0,
                    left, buttonHeight, 256, 8, 256, 8,
                    ARGB.color(Math.round(mul * 0.42F * hover), 0xC8372D));
            int ruleWidth = Math.round(buttonWidth * 0.8F * hover);
            extractor.blit(RenderPipelines.GUI_TEXTURED, MENU_FADE, x, y + buttonHeight - 1, 0, 0,
                    ruleWidth, 1, 256, 8, 256, 8,
                    ARGB.color(Math.round(mul * 0.85F * hover), 0xF4D2C8));
        }
        // The left bar shows only on active, hovered buttons and grows from the middle; at height
        // 20 and hover 0.5 it is 10 tall and starts 5 below the top.
        if (!button.active || hover <= 0.01F) {
            return;
        }
        int ruleHeight = Math.max(1, Math.round(buttonHeight * hover));
        int ruleY = y + (buttonHeight - ruleHeight) / 2;
        extractor.fill(x, ruleY, x + 3, ruleY + ruleHeight, ARGB.color(mul, 0xC8372D));
    }

    /**
     * Draw a one-pixel horizontal rule from the fade strip texture, tinted by {@code argb}.
     */
    public static void drawFadeRule(GuiGraphicsExtractor extractor, int x, int y, int width, int argb) {
        if (width <= 0) {
            return;
        }
        // The whole 256 by 8 texture is mapped onto a strip width wide and 1 high.
        extractor.blit(RenderPipelines.GUI_TEXTURED, MENU_FADE, x, y, 0, 0, width, 1, 256, 8, 256, 8, argb);
    }

    /** Frame-rate-independent 0..1 hover weight, eased toward the widget's state. */
    public static float hoverAmount(AbstractButton button) {
        long now = Util.getMillis();
        // A button's first call creates its entry at the current time, so dt is 0 and the weight
        // starts at 0; the weak keys let discarded buttons drop out of the map.
        Hover hover = HOVER.computeIfAbsent(button, ignored -> new Hover(now));
        // Clamp the step: a frame that hitched must not leap the value to its target at once.
        float dt = Math.min(0.1F, Math.max(0.0F, (now - hover.last) / 1000.0F));
        hover.last = now;
        float target = button.active && button.isHoveredOrFocused() ? 1.0F : 0.0F;
        // Exponential ease toward the target.
        hover.amount += (target - hover.amount) * (1.0F - (float) Math.exp(-dt * 13.0F));
        return hover.amount;
    }

    /** The eased hover weight as last computed, without advancing it; 0 for unknown buttons. */
    public static float lastHoverAmount(AbstractButton button) {
        // Creates no entry and leaves the timestamp alone, so calling this never changes the next
        // hoverAmount step.
        Hover hover = HOVER.get(button);
        return hover == null ? 0.0F : hover.amount;
    }

    /**
     * Mutable per-button state: the current weight and the time it was last advanced.
     */
    private static final class Hover {
        float amount;
        long last;

        Hover(long now) {
            this.last = now;
        }
    }

    private static boolean stillsAvailable() {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        // Compared by reference, so the lookups run once per resource manager instance rather than
        // every frame; every still is checked even after one is found missing.
        if (resources != inspectedResources) {
            inspectedResources = resources;
            available = true;
            for (Shot shot : SHOTS) {
                if (resources.getResource(shot.texture).isEmpty()) {
                    available = false;
                }
            }
            // The grade overlay is drawn over every frame, so it must be present as well.
            if (resources.getResource(GRADE_OVERLAY).isEmpty()) {
                available = false;
            }
            // A new resource set restarts the texture warm-up from the first still.
            warmed = 0;
        }
        return available;
    }

    /** Load one still per frame during the opening seconds, then keep the next shot's still
     *  requested so the cut does not wait on loading. */
    private static void warmUpcoming(long elapsed) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Loads one still per call while under 3200 ms. If that window passes with nothing loaded,
        // one still is loaded anyway; any left unwarmed are then covered only by the next-shot
        // requests.
        if (warmed < SHOTS.size() && (elapsed < 3200L || warmed == 0)) {
            textures.getTexture(SHOTS.get(warmed++).texture);
            return;
        }
        long cycle = elapsed / SHOT_MILLIS;
        // Requests the still after the current one each frame, wrapping from the last shot to the
        // first.
        textures.getTexture(SHOTS.get((int) ((cycle + 1) % SHOTS.size())).texture);
    }

    private static int mix(int value) {
        // Xor-shifts and multiplies spread small input changes across all bits, so neighbouring
        // indices and frame counters give unrelated values.
        int n = (value ^ value >>> 16) * 0x7FEB352D;
        n = (n ^ n >>> 15) * 0x846CA68B;
        return n ^ n >>> 16;
    }
}
