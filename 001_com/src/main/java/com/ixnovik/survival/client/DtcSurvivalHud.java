/*
 * Draws the survival overlay each frame: a scaled vitals panel in the lower-left corner, an
 * experience bar above the hotbar area, a centred drink progress bar, and a right-hand column of
 * tracker cards for the tracked mission, challenge and recipe target. render is the single entry
 * point. It exits early when the HUD should be hidden, then draws the panel under a pushed pose
 * scale and the other parts in plain screen coordinates. Two single-entry layout caches keep
 * mission and challenge cards from being laid out every frame. A client reload listener clears
 * those caches after fonts reload.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.badge.HazardProtectionEngine;
import com.ixnovik.survival.challenge.ChallengeData;
import com.ixnovik.survival.challenge.TutorialChallenge;
import com.ixnovik.survival.challenge.TutorialChallengeCatalog;
import com.ixnovik.survival.config.SurvivalClientConfig;
import com.ixnovik.survival.data.ActiveStatus;
import com.ixnovik.survival.data.StaminaBlockage;
import com.ixnovik.survival.data.TimedBonusStatus;
import com.ixnovik.survival.network.DirectDrinkProgressPayload;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.MissionTrackerApi;
import de.ixvenia.dtccore.client.ClientDangerState;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.client.event.AddClientReloadListenersEvent;
import de.calsator.neofab.neoforge.client.resources.VanillaClientListeners;

/** Survival-first playfield HUD: restrained chrome, essential needs, and aligned numeric bars. */
public final class DtcSurvivalHud {
	/**
	 * Only static members; instances are never created.
	 */
	private DtcSurvivalHud() {}

	/**
	 * Unscaled panel size. render multiplies both by the HUD scale for placement, while drawing
	 * inside the panel uses these raw units.
	 */
	static final int PANEL_WIDTH = 136;
	static final int PANEL_HEIGHT = 66;
	/**
	 * Tracker column top when the column sits under the radar: challengeTrackerY uses this plus 2,
	 * giving 73.
	 */
	static final int RADAR_RESERVED_BOTTOM = 71;
	static final int EXPERIENCE_BAR_WIDTH = 182;
	static final int EXPERIENCE_BAR_HEIGHT = 5;
	private static final int EXPERIENCE_CONTEXT_GAP = 7;
	static final int CHALLENGE_TRACKER_WIDTH = 140;
	static final int CHALLENGE_TRACKER_HEIGHT = 46;
	static final int MISSION_TRACKER_HEIGHT = 47;
	static final int TRACKER_STACK_GAP = 4;
	private static final int TRACKER_MARGIN = 6;
	private static final int KNOWLEDGE_TRACKER_RIGHT = 152;
	/**
	 * Lower tracker top used when a knowledge target is shown and the column overlaps the map
	 * column.
	 */
	private static final int STACKED_TRACKER_Y = 95;
	static final int VITALS_LEFT_MARGIN = 6;
	static final int VITALS_BOTTOM_MARGIN = 6;
	private static final int SHADOW = 0x76000000;
	private static final int BACKGROUND = 0xE30E0D0C;
	private static final int PANEL = 0xE9191816;
	private static final int PANEL_RAISED = 0xEE24221F;
	private static final int BORDER_DARK = 0xFF0C0B0A;
	private static final int BORDER = 0xFF423F3A;
	private static final int EDGE_LIGHT = 0xFF77726A;
	private static final int TEXT = 0xFFE8E2D6;
	private static final int MUTED = 0xFFA49E93;
	private static final int ACCENT = 0xFFD4CAB6;
	private static final int ACCENT_BRIGHT = 0xFFE2DACA;
	private static final int SUCCESS = 0xFF8DA870;
	private static final int DANGER = 0xFFBA5442;
	private static final int WARNING = 0xFFC08A78;
	static final int COLD = 0xFFAFC9CD;
	private static final int EXPERIENCE_BACKGROUND = 0xF00C0B0A;
	private static final int EXPERIENCE_TRACK = 0xFF262421;
	private static final int EXPERIENCE_BORDER = 0xFF5A564F;
	private static final int EXPERIENCE_PROGRESS = ACCENT;
	private static final int EXPERIENCE_HIGHLIGHT = ACCENT_BRIGHT;
	private static final int BRUSHED_STEEL = BORDER;
	private static final int BRUSHED_STEEL_BRIGHT = EDGE_LIGHT;
	/** Shared current-health colour. */
	static final int HEALTH = DANGER;
	/** Pending-healing segment drawn right after the current health fill. */
	static final int HEALTH_PENDING = 0x99D08A7C;
	/** Shared current-stamina colour. */
	static final int STAMINA = 0xFFC9A227;
	/** Stamina colour while sprinting is locked by low food. */
	static final int STAMINA_LOCKED = 0xFF6A665D;
	static final int BAR_TRACK = 0xFF0D0C0B;
	static final int BLOCKED = 0xFF2A1F1C;
	static final int BLOCKED_STRIPE = 0xFF4A2E28;

	/**
	 * Horizontal bar extent inside the panel; the inner track is 131 - 17 - 2 = 112 pixels wide.
	 */
	static final int BAR_LEFT = 17;
	static final int BAR_RIGHT = 131;
	static final int GLYPH_X = 6;
	static final int RESOURCE_Y = 4;
	/** Gap between the water and food readouts. */
	static final int RESOURCE_GAP = 8;
	static final int RESOURCE_GAUGE_W = 22;
	static final int RESOURCE_GAUGE_H = 5;
	static final int HEALTH_Y = 15;
	static final int HEALTH_H = 13;
	static final int STAMINA_Y = 30;
	static final int STAMINA_H = 13;
	static final int FOOTER_Y = 45;
	static final int HAZARD_Y = 55;
	/**
	 * Food level at or below which sprinting is shown as locked.
	 */
	private static final int NATIVE_SPRINT_FOOD_LIMIT = 6;

	/**
	 * Order matters: the effect strip frame reset runs before any early return, the panel and
	 * effect strip share one pushed pose, and everything after popMatrix is placed in unscaled
	 * screen coordinates.
	 */
	public static void render(GuiGraphicsExtractor g) {
		DtcEffectStrip.newFrame();
		Minecraft minecraft = Minecraft.getInstance();
		ClientSurvivalState.View state = ClientSurvivalState.view();
		// Nothing is drawn without a player, without synced survival state, when the HUD is
		// disabled in config, when the game HUD is hidden, or on death.
		if (minecraft.player == null || state == null || !SurvivalClientConfig.HUD_ENABLED.get()
				|| minecraft.gui.hud.isHidden() || deathScreenShown(minecraft)) return;

		// The configured scale is capped by screen width / 300, with that cap never below 0.5.
		// Example: width 480 gives a cap of 1.6, so a configured 1.0 stays 1.0; width 120 gives
		// 0.4, which is raised to 0.5.
		float scale = Math.min(SurvivalClientConfig.HUD_SCALE.get().floatValue(), Math.max(0.5F, g.guiWidth() / 300.0F));
		int width = Math.round(PANEL_WIDTH * scale), height = Math.round(PANEL_HEIGHT * scale);
		// Offsets are added before clamping, so a large offset stops at the screen margin instead
		// of moving the panel off screen.
		int x = clampHudCoordinate(hudX(g.guiWidth(), scale) + SurvivalClientConfig.HUD_OFFSET_X.get(), g.guiWidth(), width);
		int y = clampHudCoordinate(hudY(g.guiHeight(), scale) + SurvivalClientConfig.HUD_OFFSET_Y.get(), g.guiHeight(), height);

		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		drawPanel(g, minecraft, state);
		// The effect strip gets the unscaled panel size plus the real y, scale and screen height,
		// so it can place itself relative to the panel on the actual screen.
		DtcEffectStrip.draw(g, minecraft, PANEL_WIDTH, PANEL_HEIGHT, y, scale, g.guiHeight());
		g.pose().popMatrix();
		drawExperienceProgress(g, minecraft);
		drawDrinkProgress(g);
		// Only a mission whose tracked flag is set gets a card; otherwise null is passed and the
		// mission slot stays empty.
		var mission = MissionTrackerApi.snapshot().active().filter(MissionTrackerApi.ActiveMission::tracked);
		drawTrackers(g, minecraft, mission.orElse(null));
		ClientKnowledgeTracker.render(g, minecraft);
	}

	/**
	 * Hidden on the death screen and while the player is dead or dying; other open screens keep the HUD.
	 */
	static boolean deathScreenShown(Minecraft minecraft) {
		// Either condition hides the HUD, so it is hidden during the dying animation before the
		// death screen opens.
		return minecraft.gui.screen() instanceof DeathScreen
				|| minecraft.player != null && minecraft.player.isDeadOrDying();
	}

	/**
	 * The left edge is always the fixed margin; width and scale do not change it, so only the
	 * configured X offset moves the panel sideways.
	 */
	static int hudX(int screenWidth, float scale) {
		return VITALS_LEFT_MARGIN;
	}

	static int hudY(int screenHeight, float scale) {
		// Anchors the scaled panel to the bottom edge. Example: height 240, scale 1 gives 240 - 66
		// - 6 = 168.
		return screenHeight - Math.round(PANEL_HEIGHT * scale) - VITALS_BOTTOM_MARGIN;
	}

	/** Keeps configurable offsets reachable without letting real/GUI-scale differences push the HUD off-screen. */
	static int clampHudCoordinate(int requested, int bound, int scaledSize) {
		// Keeps a 4 pixel margin on both sides. Example: bound 320, size 136 gives max 180, so a
		// request of 200 becomes 180 and -10 becomes 4. If the size leaves no room, max collapses
		// to 4.
		int margin = 4;
		int max = Math.max(margin, bound - scaledSize - margin);
		return Math.max(margin, Math.min(requested, max));
	}

	private static void drawPanel(GuiGraphicsExtractor g, Minecraft minecraft, ClientSurvivalState.View state) {
		drawModernPanel(g, 0, 0, PANEL_WIDTH, PANEL_HEIGHT, ACCENT);
		// The water readout returns its right edge, so the food readout starts just after it
		// whatever the text or gauge width.
		int waterEnd = drawResource(g, minecraft, GLYPH_X, RESOURCE_Y, VitalGlyph.WATER, 0xFF78969C,
				state.hydration(), state.maxHydration());
		drawResource(g, minecraft, waterEnd + RESOURCE_GAP, RESOURCE_Y, VitalGlyph.FOOD, SUCCESS,
				state.fullness(), state.maxFullness());

		float health = DtcHealthDisplay.points(minecraft.player.getHealth());
		// The maximum is floored at one display point so the bar's share and pending math never
		// divide by zero.
		float maxHealth = Math.max(1, DtcHealthDisplay.points(minecraft.player.getMaxHealth()));
		drawGlyph(g, VitalGlyph.HEART, GLYPH_X, HEALTH_Y + 2, HEALTH);
		drawVitalBar(g, minecraft, HEALTH_Y, HEALTH_H, health, maxHealth,
				pendingHealing(health, DtcHealthDisplay.points(state.healReserve()), maxHealth), 0, HEALTH);

		// Locked sprint only recolours the stamina glyph and bar; it does not change the values
		// drawn.
		boolean lockedSprint = sprintLocked(minecraft.player.getFoodData().getFoodLevel(), minecraft.player.mayFly());
		int staminaColor = lockedSprint ? STAMINA_LOCKED : STAMINA;
		drawGlyph(g, VitalGlyph.STAMINA, GLYPH_X, STAMINA_Y + 2, staminaColor);
		float blocked = staminaBlockedShare(state.maxStamina(), state.statuses(),
				state.hydration() / state.maxHydration(), state.fullness() / state.maxFullness());
		// Stamina passes no pending segment, but it does pass a blocked share, and it draws
		// outlined numbers instead of shadowed ones.
		drawVitalBar(g, minecraft, STAMINA_Y, STAMINA_H, state.stamina(), state.maxStamina(), 0, blocked,
				staminaColor, true);

		// Body temperature is shown with one decimal and the environment with none; armor is shown
		// as a whole percentage, e.g. 0.35 becomes 35.
		drawFooterPair(g, minecraft,
				Component.translatable("hud.b7_survival.temperature_compact",
						decimal(minecraft, state.bodyTemperature(), 1),
						decimal(minecraft, state.environmentTemperature(), 0)),
				Component.translatable("hud.b7_survival.armor_weight",
						Math.round(state.armor() * 100.0F), decimal(minecraft, state.weight(), 1)),
				FOOTER_Y, temperatureColor(state.bodyTemperature()), MUTED);
		drawHazard(g, minecraft);
	}

	/**
	 * Players who may fly never lock. Otherwise sprinting locks at six or fewer food points, as in vanilla.
	 */
	static boolean sprintLocked(int shares, boolean creativeFlight) {
		// Example: food 6 is locked and food 7 is not; a player who may fly is never locked at any
		// food level.
		return !creativeFlight && shares <= NATIVE_SPRINT_FOOD_LIMIT;
	}

	/**
	 * Converts the shared determinate share into right-side overlay pixels. The caller keeps the
	 * protection stripes confined to the interior.
	 */
	static int blockedPixels(int innerWidth, float share) {
		// Non-positive width, non-finite share or share at or below zero give no overlay; share
		// above 1 is capped to the full width.
		if (innerWidth <= 0 || !Float.isFinite(share) || share <= 0) return 0;
		// Computed as the complement of the unblocked fill, so its left edge lands on the pixel
		// where a fill of (1 - share) would end. Example: width 112, share 0.25 gives 112 -
		// round(84) = 28.
		return innerWidth - Math.round(innerWidth * (1 - Math.min(1, share)));
	}

	/** Shared server policy fraction adapted to this client's stored character maximum. */
	static float staminaBlockedShare(float maximumStamina, List<ActiveStatus> activeStatuses,
			float hydrationFraction, float fullnessFraction) {
		// The timed bonus stamina capacity from the active statuses is passed with the bar maximum
		// to StaminaBlockage, and the result is combined with the hydration and fullness fraction.
		float maximumCharacterStamina = StaminaBlockage.characterMaximum(maximumStamina,
				TimedBonusStatus.view(activeStatuses).staminaCapacity());
		return StaminaBlockage.blockedShareOfBar(maximumStamina, maximumCharacterStamina,
				StaminaBlockage.fraction(hydrationFraction, fullnessFraction));
	}

	/** Pending healing, capped at the health still missing below the maximum. */
	static float pendingHealing(float current, float healReserve, float maximum) {
		if (!Float.isFinite(current) || !Float.isFinite(healReserve) || !Float.isFinite(maximum)
				|| healReserve <= 0) return 0f;
		// A negative current counts as zero. Example: current 15, reserve 10, maximum 20 gives
		// min(10, 20 - 15) = 5.
		return Math.max(0f, Math.min(healReserve, maximum - Math.max(0f, current)));
	}

	/** Rounded, clamped vital percentage; invalid maxima intentionally read as an empty tank. */
	static int percent(float value, float maximum) {
		// Example: 37.4 of 50 gives 0.748, which rounds to 75; values above the maximum clamp to
		// 100 and negatives to 0.
		if (!Float.isFinite(value) || !Float.isFinite(maximum) || maximum <= 0) return 0;
		return Math.round(Math.max(0, Math.min(1, value / maximum)) * 100);
	}

	/** Traffic-light colour for a resource percentage. */
	static int resourceColor(int percent) {
		// Below 25 is danger, 25 to 49 is warning, and 50 or more is plain text.
		return percent < 25 ? DANGER : percent < 50 ? WARNING : TEXT;
	}

	private static int drawResource(GuiGraphicsExtractor g, Minecraft minecraft, int x, int y,
			VitalGlyph glyph, int healthyColor, float value, float maximum) {
		int percent = percent(value, maximum);
		int color = resourceColor(percent);
		// Food uses the game's food sprites over a plate backdrop; other resources draw their
		// pixel glyph, which turns to the danger colour below 25 percent.
		if (glyph == VitalGlyph.FOOD) {
			drawFoodPlate(g, x, y);
			g.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_OUTLINE_ICON, x, y, 9, 9);
			g.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_ICON, x, y, 9, 9);
		} else {
			drawGlyph(g, glyph, x, y, percent < 25 ? DANGER : healthyColor);
		}
		// With numbers hidden, a small gauge replaces the percentage text. Both branches return
		// the right edge of what they drew, for the next readout to follow.
		if (!SurvivalClientConfig.SHOW_NUMBERS.get()) {
			// The 9 is the icon size and the 2 is the gap before the gauge or text.
			int gaugeX = x + 9 + 2;
			int gaugeY = y + 2;
			g.fill(gaugeX, gaugeY, gaugeX + RESOURCE_GAUGE_W, gaugeY + RESOURCE_GAUGE_H, BORDER_DARK);
			g.fill(gaugeX + 1, gaugeY + 1, gaugeX + RESOURCE_GAUGE_W - 1, gaugeY + RESOURCE_GAUGE_H - 1, BAR_TRACK);
			// The fill spans the gauge interior of 20 pixels, so 75 percent gives 15.
			int fault = gaugePixels(RESOURCE_GAUGE_W - 2, percent);
			if (fault > 0) g.fill(gaugeX + 1, gaugeY + 1, gaugeX + 1 + fault, gaugeY + RESOURCE_GAUGE_H - 1,
					percent < 25 ? DANGER : healthyColor);
			return gaugeX + RESOURCE_GAUGE_W;
		}
		String readout = percent + " %";
		g.text(minecraft.font, Component.literal(readout), x + 9 + 2, y, color, false);
		return x + 9 + 2 + minecraft.font.width(readout);
	}

	private static void drawFoodPlate(GuiGraphicsExtractor g, int x, int y) {
		// Three fills frame the 9x9 icon one pixel wider on every side but leave the four corner
		// pixels empty.
		g.fill(x, y - 1, x + 9, y + 9 + 1, FOOD_PLATE);
		g.fill(x - 1, y, x, y + 9, FOOD_PLATE);
		g.fill(x + 9, y, x + 9 + 1, y + 9, FOOD_PLATE);
	}

	static int gaugePixels(int inner, int percent) {
		if (inner <= 0) return 0;
		// Percent is clamped to 0 to 100 first. Example: inner 20 at 33 percent gives round(6.6) =
		// 7.
		return Math.round(inner * Math.max(0, Math.min(100, percent)) / 100f);
	}

	/** Pixels of pending healing drawn right after the current fill, limited to the remaining track. */
	static int pendingPixels(int innerWidth, int fillWidth, float filledShare, float pending, float maximum) {
		if (innerWidth <= 0 || maximum <= 0 || !Float.isFinite(pending) || !Float.isFinite(maximum)
				|| !Float.isFinite(filledShare)) return 0;
		// Limited by both the unfilled share and the remaining pixels after the rounded fill, so
		// rounding cannot push it past the track end. Example: inner 112, share 0.75, fill 84,
		// pending 5 of 20 gives 28, which fits the 28 left.
		int width = Math.round(innerWidth * Math.max(0, Math.min(1 - filledShare, pending / maximum)));
		return Math.max(0, Math.min(width, innerWidth - Math.max(0, fillWidth)));
	}

	private static void drawVitalBar(GuiGraphicsExtractor g, Minecraft minecraft, int y, int h,
			float value, float maximum, float pending, float blockedShare, int fill) {
		drawVitalBar(g, minecraft, y, h, value, maximum, pending, blockedShare, fill, false);
	}

	private static void drawVitalBar(GuiGraphicsExtractor g, Minecraft minecraft, int y, int h,
			float value, float maximum, float pending, float blockedShare, int fill,
			boolean outlinedNumbers) {
		int left = BAR_LEFT, right = BAR_RIGHT;
		// Inner track width between the one-pixel frame sides; with the current bounds this is
		// 112.
		int inner = right - left - 2;
		// A non-positive maximum draws an empty bar; the share is clamped to 0..1.
		float share = maximum <= 0 ? 0 : Math.max(0, Math.min(1, value / maximum));
		int fillWidth = Math.round(inner * share);
		// Stable, unmistakable geometry: dark frame, recessed track, solid determinate fill.
		g.fill(left, y, right, y + h, BORDER_DARK);
		g.fill(left + 1, y + 1, right - 1, y + h - 1, BAR_TRACK);
		if (fillWidth > 0) {
			g.fill(left + 1, y + 1, left + 1 + fillWidth, y + h - 1, fill);
			// A one-pixel lighter strip along the top of the fill.
			g.fill(left + 1, y + 1, left + 1 + fillWidth, y + 2, lighten(fill));
		}
		int pendingWidth = pendingPixels(inner, fillWidth, share, pending, maximum);
		if (pendingWidth > 0) g.fill(left + 1 + fillWidth, y + 1, left + 1 + fillWidth + pendingWidth,
				y + h - 1, HEALTH_PENDING);
		// The blocked overlay grows from the right end and never covers the current fill.
		int blockedWidth = Math.min(blockedPixels(inner, blockedShare), inner - Math.max(0, fillWidth));
		if (blockedWidth > 0) {
			int blockedLeft = right - 1 - blockedWidth;
			g.fill(blockedLeft, y + 1, right - 1, y + h - 1, BLOCKED);
			// Stripes go on every pixel where column + row is a multiple of 4, which gives
			// diagonal lines four pixels apart over the blocked area.
			for (int row = y + 1; row < y + h - 1; row++)
				for (int column = blockedLeft; column < right - 1; column++)
					if (((column + row) & 3) == 0) g.fill(column, row, column + 1, row + 1, BLOCKED_STRIPE);
		}
		if (SurvivalClientConfig.SHOW_NUMBERS.get()) {
			// Value and maximum are rounded separately, e.g. 37.6/100 shows "38/100".
			String number = Math.round(value) + "/" + Math.round(maximum);
			int numberWidth = minecraft.font.width(number);
			// Right-aligned three pixels inside the bar's right edge.
			int textX = right - 3 - numberWidth;
			int numberY = numberY(y, h);
			// The outlined style draws the text four times in the dark border colour, offset by
			// one pixel in each direction, and then once on top; otherwise the font's own shadow
			// is used.
			if (outlinedNumbers) {
				MutableComponent numberText = Component.literal(number);
				for (int[] offset : NUMBER_OUTLINE)
					g.text(minecraft.font, numberText, textX + offset[0], numberY + offset[1], BORDER_DARK, false);
				g.text(minecraft.font, numberText, textX, numberY, TEXT, false);
			} else {
				g.text(minecraft.font, Component.literal(number), textX, numberY, TEXT, true);
			}
		}
	}

	// Vertically centres an eight-pixel text line within a bar row.
	static int numberY(int rowTop, int rowHeight) {
		// Integer halving of the spare height plus one. Example: top 15, height 13 gives 15 + 2 +
		// 1 = 18.
		return rowTop + (rowHeight - 8) / 2 + 1;
	}
	/**
	 * One-pixel offsets left, right, up and down for the outlined number style.
	 */
	private static final int[][] NUMBER_OUTLINE = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
	/**
	 * Goes into the layout cache key, so changing the font or the unicode and glyph variant
	 * options forces a fresh layout.
	 */
	record FontState(Object font, boolean forceUnicodeFont, boolean japaneseGlyphVariants) {}
	/**
	 * Each cache remembers only the latest layout for its card slot.
	 */
	private static final CardLayoutCache MISSION_LAYOUT = new CardLayoutCache();
	private static final CardLayoutCache CHALLENGE_LAYOUT = new CardLayoutCache();
	/**
	 * Identifier of the reload listener that clears both layout caches.
	 */
	static final Identifier TRACKER_LAYOUT_RELOAD = Identifier.fromNamespaceAndPath(
			"b7_survival", "tracker_card_layouts");
	/**
	 * Single-entry memo keyed on the row texts, width, icon flag, minimum height, wide flag and
	 * font state. The width function is not part of the key.
	 */
	static final class CardLayoutCache {
		private record Key(List<String> rows, int bodyWidth, boolean icon, int minimumHeight,
				boolean wide, Object font) {}
		private Key key;
		private TrackerCardLayout.Card card;

		TrackerCardLayout.Card get(List<String> rows, int bodyWidth, boolean icon,
				int minimumHeight, boolean wide, Object font, ToIntFunction<String> widths,
				boolean active) {
			Key nextKey = new Key(rows, bodyWidth, icon, minimumHeight, wide, font);
			// Returns the stored card only when caching is active and every key field is equal;
			// the row list compares by content.
			if (active && nextKey.equals(key)) return card;
			TrackerCardLayout.Card laidOut = TrackerCardLayout.layout(rows, bodyWidth, icon, minimumHeight, wide, widths);
			// When inactive the fresh layout is returned without being stored, so the previous
			// entry survives.
			if (active) {
				key = nextKey;
				card = laidOut;
			}
			return laidOut;
		}

		void clear() {
			key = null;
			card = null;
		}
	}
	/**
	 * 9x9 pixel masks in which '#' marks a filled pixel and any other character is left empty.
	 */
	enum VitalGlyph {
		HEART(".##...##.", "####.####", "#########", "#########", ".#######.", "..#####..", "...###...", "....#....", "........."),
		STAMINA("....###..", "...###...", "..###....", ".#######.", "....###..", "...###...", "..###....", ".##......", "#........"),
		WATER("....#....", "...###...", "..#####..", ".#######.", ".#######.", "#########", "#########", ".#######.", "..#####.."),
		FOOD(".....###.", "....#####", "...######", "...######", "..######.", ".##.###..", "##.......", "#.#......", ".#.......");

		static final int SIZE = 9;
		final String[] rows;

		VitalGlyph(String... rows) {
			// A malformed mask fails while the enum is initialised, so drawGlyph can rely on
			// exactly 9 rows of 9 characters.
			if (rows.length != SIZE) throw new IllegalArgumentException(name() + " must be 9 rows");
			for (String row : rows) if (row.length() != SIZE)
				throw new IllegalArgumentException(name() + " must be 9 wide");
			this.rows = rows;
		}
	}
	/**
	 * Game sprites drawn for the food readout instead of a pixel glyph.
	 */
	private static final Identifier FOOD_ICON = Identifier.withDefaultNamespace("hud/food_full");
	private static final Identifier FOOD_OUTLINE_ICON = Identifier.withDefaultNamespace("hud/food_empty");
	static final int FOOD_PLATE = 0xFF968E7E;

	private static int lighten(int color) {
		// Adds 24 to each colour channel, capped at 255, and forces full alpha. Example: a channel
		// at 240 becomes 255.
		int red = Math.min(255, ((color >>> 16) & 255) + 24);
		int green = Math.min(255, ((color >>> 8) & 255) + 24);
		int blue = Math.min(255, (color & 255) + 24);
		return 0xFF000000 | red << 16 | green << 8 | blue;
	}

	private static void drawGlyph(GuiGraphicsExtractor g, VitalGlyph glyph, int x, int y, int color) {
		// One single-pixel fill per '#' in the mask, offset from the glyph's top-left corner.
		for (int row = 0; row < glyph.rows.length; row++)
			for (int column = 0; column < glyph.rows[row].length(); column++)
				if (glyph.rows[row].charAt(column) == '#') g.fill(x + column, y + row, x + column + 1,
						y + row + 1, color);
	}

	private static void drawHazard(GuiGraphicsExtractor g, Minecraft minecraft) {
		var hazardState = ClientBadgeState.view();
		// Without badge state or an active hazard, the hazard row stays empty.
		if (hazardState == null || hazardState.hazard().isEmpty()) return;
		var hazard = hazardState.hazard().get();
		// The switch covers every hazard value: a cloud for smoke, a sun for heat, a snowflake for
		// cold and a radiation sign for radiation.
		String symbol = switch (hazard) {
			case SMOKE -> "\u2601";
			case HEAT -> "\u2600";
			case COLD -> "\u2744";
			case RADIATION -> "\u2622";
		};
		MutableComponent left = Component.literal(symbol + " ")
				.append(Component.translatable("hud.b7_survival.hazard." + hazard.name().toLowerCase(Locale.ROOT)));
		String rightKey; int color;
		// A disabled target takes precedence over badge protection; otherwise the hazard is shown
		// as protected or unprotected.
		if (hazardState.state() == HazardProtectionEngine.State.TARGET_DISABLED) {
			rightKey = "hud.b7_survival.hazard.disabled"; color = MUTED;
		} else if (hazardState.protectedByBadge()) {
			rightKey = "hud.b7_survival.hazard.protected"; color = SUCCESS;
		} else {
			rightKey = "hud.b7_survival.hazard.unprotected"; color = DANGER;
		}
		drawFooterPair(g, minecraft, left, Component.translatable(rightKey), HAZARD_Y, TEXT, color);
	}

	/**
	 * Draws two labels on one row, left- and right-aligned within the panel interior, shrinking both
	 * when they do not fit.
	 */
	private static void drawFooterPair(GuiGraphicsExtractor g, Minecraft minecraft, Component left, Component right,
			int y, int leftColor, int rightColor) {
		// The row spans the panel interior from x 5 to 131, 126 pixels.
		int start = 5, end = PANEL_WIDTH - 5;
		int leftWidth = minecraft.font.width(left), rightWidth = minecraft.font.width(right);
		// Scales down only when both labels and a 4 pixel gap exceed the row. Example: 80 + 60 + 4
		// = 144 gives 126 / 144 = 0.875.
		float scale = Math.min(1f, (float) (end - start) / Math.max(1, leftWidth + rightWidth + 4));
		// The row width in scaled units, so the right label ends at the row edge. Example:
		// floor(126 / 0.875) = 144, and the right label of width 60 starts at 84.
		int unscaledSpan = Math.max(1, (int) Math.floor((end - start) / scale));
		g.pose().pushMatrix();
		g.pose().translate(start, y);
		g.pose().scale(scale, scale);
		g.text(minecraft.font, left, 0, 0, leftColor, false);
		g.text(minecraft.font, right, unscaledSpan - rightWidth, 0, rightColor, false);
		g.pose().popMatrix();
	}

	/** Formats in the game's language locale with a fixed number of fraction digits. */
	private static String decimal(Minecraft minecraft, float value, int digits) {
		// Built per call from the game's current language locale, so the decimal separator follows
		// it, e.g. 36.6 or 36,6.
		NumberFormat format = NumberFormat.getNumberInstance(minecraft.getLanguageManager().getJavaLocale());
		format.setMinimumFractionDigits(digits);
		format.setMaximumFractionDigits(digits);
		return format.format(value);
	}

	/** Hot at 39.5 or above, cold at 35 or below, plain text otherwise. */
	private static int temperatureColor(float body) {
		// Both thresholds are inclusive: exactly 39.5 is hot and exactly 35 is cold.
		if (body >= 39.5F) return DANGER;
		return body <= 35f ? COLD : TEXT;
	}

	private static void drawExperienceProgress(GuiGraphicsExtractor g, Minecraft minecraft) {
		// The bar needs the game mode for the experience and damage checks below.
		if (minecraft.gameMode == null) return;
		CharacterLevelDisplay.Shown level = CharacterLevelDisplay.of(minecraft.player);
		if (!experienceVisible(level, minecraft.gameMode.hasExperience(), minecraft.player.isSpectator())) return;

		// A vehicle jump bar or waypoints shift the experience bar up by the context gap.
		boolean contextBar = minecraft.player.jumpableVehicle() != null
				|| minecraft.player.connection.getWaypointManager().hasWaypoints();
		int width = experienceBarWidth(g.guiWidth()), x = experienceBarX(g.guiWidth(), width),
				y = experienceBarY(g.guiHeight(), contextBar), fill = experienceProgressPixels(level.fraction(), width - 2);
		// A shadow offset 2 pixels down and right is drawn first, then the background, border,
		// track and fill on top.
		g.fill(x + 2, y + 2, x + width + 2, y + EXPERIENCE_BAR_HEIGHT + 2, SHADOW);
		g.fill(x, y, x + width, y + EXPERIENCE_BAR_HEIGHT, EXPERIENCE_BACKGROUND);
		g.outline(x, y, width, EXPERIENCE_BAR_HEIGHT, EXPERIENCE_BORDER);
		g.fill(x + 1, y + 1, x + width - 1, y + EXPERIENCE_BAR_HEIGHT - 1, EXPERIENCE_TRACK);
		if (fill > 0) {
			g.fill(x + 1, y + 1, x + 1 + fill, y + EXPERIENCE_BAR_HEIGHT - 1, EXPERIENCE_PROGRESS);
			g.fill(x + 1, y + 1, x + 1 + fill, y + 2, EXPERIENCE_HIGHLIGHT);
		}
		// Short steel accents along the lower left and upper right edges.
		g.fill(x + 1, y + EXPERIENCE_BAR_HEIGHT - 1, x + 15, y + EXPERIENCE_BAR_HEIGHT, BRUSHED_STEEL);
		g.fill(x + width - 13, y, x + width - 3, y + 1, BRUSHED_STEEL_BRIGHT);

		MutableComponent progress = Component.translatable("hud.b7_survival.experience",
				level.level(), level.current(), level.required());
		// The label is centred on the screen, at least 2 pixels from the left, and 9 pixels above
		// the bar.
		int textX = Math.max(2, (g.guiWidth() - minecraft.font.width(progress)) / 2), textY = y - 9;
		// Only when the game mode cannot hurt the player is the left HUD stack height raised to
		// clear the label.
		if (!minecraft.gameMode.canHurtPlayer()) minecraft.gui.hud.leftHeight = experienceLabelLeftHeight(
				minecraft.gui.hud.leftHeight, g.guiHeight(), textY);
		g.text(minecraft.font, progress, textX, textY, TEXT, true);
	}

	/** Hidden for spectators; shown for ledgered levels or when vanilla experience applies. */
	static boolean experienceVisible(CharacterLevelDisplay.Shown level, boolean vanillaExperience,
			boolean spectator) {
		// Spectators never see it; a ledgered level always shows; otherwise it needs vanilla
		// experience and a positive requirement.
		return !spectator && (level.ledger() || (vanillaExperience && level.required() > 0));
	}

	static int experienceBarWidth(int screenWidth) {
		// Leaves 4 pixels each side, with a 16 pixel floor. Example: screen 150 gives 142 and
		// screen 20 gives 16.
		return Math.max(16, Math.min(EXPERIENCE_BAR_WIDTH, screenWidth - 8));
	}

	static int experienceBarX(int screenWidth, int width) {
		// Centred, but never closer than 4 pixels to the left edge.
		return Math.max(4, (screenWidth - width) / 2);
	}

	static int experienceBarY(int screenHeight, boolean contextBar) {
		// Example: height 240 gives 240 - 24 - 5 = 211, or 204 with a context bar; it never goes
		// above y 10.
		return Math.max(10, screenHeight - 24 - EXPERIENCE_BAR_HEIGHT
				- (contextBar ? EXPERIENCE_CONTEXT_GAP : 0));
	}

	static int experienceLabelLeftHeight(int authoredLeftHeight, int screenHeight, int labelY) {
		// Raise the left HUD stack above the experience label.
		return Math.max(authoredLeftHeight, screenHeight - labelY + 25);
	}

	/** Filled pixels for a progress fraction clamped to [0, 1]. */
	static int experienceProgressPixels(float fraction, int innerWidth) {
		// Non-positive width or a non-finite fraction give no fill; otherwise the fraction is
		// clamped to 0..1.
		if (innerWidth <= 0 || !Float.isFinite(fraction)) return 0;
		return Math.round(Math.max(0, Math.min(1, fraction)) * innerWidth);
	}

	/** Whole points reached in the current level, rounded down. */
	static int experiencePointsInLevel(float fraction, int pointsInLevel) {
		if (pointsInLevel <= 0 || !Float.isFinite(fraction)) return 0;
		// Floors so a nearly complete level is not shown as done. Example: 0.999 of 10 gives 9.
		return Math.min(pointsInLevel, Math.max(0, (int) Math.floor(
				Math.max(0, Math.min(1, fraction)) * pointsInLevel)));
	}

	private static void drawTrackers(GuiGraphicsExtractor g, Minecraft minecraft,
			MissionTrackerApi.ActiveMission mission) {
		// Every card shares one column width and left edge, taken from the radar-aware layout.
		int width = challengeTrackerWidth(g.guiWidth()), x = challengeTrackerX(g.guiWidth(), width);
		Font font = minecraft.font;
		// The QA fixture state only applies when a mission is tracked, and it turns the mission
		// card red with its own header.
		boolean qaActive = mission != null && DtcQuestsScreen.clientQaFixtureActive();
		FontState fontState = new FontState(font, minecraft.options.forceUnicodeFont().get(),
				minecraft.options.japaneseGlyphVariants().get());
		// Layouts are cached only while no overlay is shown; layouts built under an overlay are
		// returned but not stored.
		boolean cacheResult = minecraft.gui.overlay() == null;
		TrackerCardLayout.Card missionCard = mission == null ? null
				: MISSION_LAYOUT.get(missionTexts(mission, qaActive), width, false,
						MISSION_TRACKER_HEIGHT, false, fontState, font::width, cacheResult);
		ChallengeData challenges = minecraft.player.getData(ModAttachments.CHALLENGES);
		var challenge = TutorialChallengeCatalog.byId(challenges.trackedId()).orElse(null);
		// A tracked challenge gets a card only until it is claimed; it is ready once complete but
		// still unclaimed.
		boolean claimable = challenge != null && !challenges.isClaimed(challenge.id());
		boolean ready = claimable && challenges.isComplete(challenge);
		TrackerCardLayout.Card challengeCard = !claimable ? null
				: CHALLENGE_LAYOUT.get(challengeTexts(challenges, challenge, ready),
						width, true, CHALLENGE_TRACKER_HEIGHT, true, fontState, font::width, cacheResult);
		// The recipe target card is laid out fresh every frame, with no minimum height.
		var targetState = RecipeMaterialTracker.target(minecraft);
		TrackerCardLayout.Card targetCard = targetState == null ? null
				: TrackerCardLayout.layout(RecipeMaterialTracker.texts(minecraft.player, targetState),
						width, true, 0, false, font::width);
		int y = trackerStackY(g.guiWidth(), width, ClientKnowledgeTracker.target().isPresent(),
				hazardPanelBottom(g.guiWidth(), x, width));
		int bottom = trackerColumnBottom(g.guiHeight());
		// The target card is dropped when the space between column top and bottom cannot hold its
		// header plus 16 pixels. Example: top 190 and bottom 204 leave 14, which is too little for
		// any header.
		if (targetCard != null && bottom - y < targetCard.headerBottom() + 10 + 6) {
			targetCard = null;
		}
		// With no cards nothing is drawn, and the layout column is never asked to place an empty
		// list.
		if (missionCard == null && challengeCard == null && targetCard == null) return;
		List<TrackerCardLayout.Card> cards = new ArrayList<>(3);
		if (missionCard != null) cards.add(missionCard);
		if (challengeCard != null) cards.add(challengeCard);
		if (targetCard != null) cards.add(targetCard);
		// TrackerCardLayout.column places the cards, kept in mission, challenge and target order,
		// between y and bottom, and also gets the current millisecond clock.
		for (var placed : TrackerCardLayout.column(cards, y, bottom, Util.getMillis())) {
			// Cards are matched back by identity through the placed index, so each gets its own
			// colours and icon.
			if (cards.get(placed.card()) == missionCard) {
				drawTrackerCard(g, font, placed, x, width,
						qaActive ? DANGER : ACCENT, qaActive ? DANGER : ACCENT_BRIGHT,
						TEXT, MUTED, mission.areaState() >= 2 ? DANGER : MUTED);
			} else if (cards.get(placed.card()) == targetCard) {
				drawTrackerCard(g, font, placed, x, width, ACCENT, ACCENT_BRIGHT,
						TEXT, MUTED);
				if (placed.icon() && !targetState.output().isEmpty()) {
					g.item(targetState.output(), x + width - 19, placed.y() + 2);
				}
			} else {
				// The remaining card is the challenge, which exists only when claimable, so
				// challenge is non-null here.
				drawTrackerCard(g, font, placed, x, width, ready ? SUCCESS : ACCENT,
						ready ? SUCCESS : ACCENT_BRIGHT, TEXT, MUTED);
				// An unknown icon id falls back to an empty stack, and no item is drawn.
				var icon = BuiltInRegistries.ITEM.getOptional(challenge.iconItemId()).orElse(null);
				ItemStack stack = icon == null ? ItemStack.EMPTY : icon.getDefaultInstance();
				if (placed.icon() && !stack.isEmpty())
					g.item(stack, x + width - 19, placed.y() + 2);
			}
		}
	}
	/**
	 * The listener depends on the font reload, so the caches are cleared after fonts change and
	 * the next frame lays cards out with new text widths.
	 */
	static void addReloadListeners(AddClientReloadListenersEvent event) {
		event.addListener(TRACKER_LAYOUT_RELOAD,
				(ResourceManagerReloadListener) manager -> clearTrackerLayouts());
		event.addDependency(VanillaClientListeners.FONTS, TRACKER_LAYOUT_RELOAD);
	}

	static void clearTrackerLayouts() {
		MISSION_LAYOUT.clear();
		CHALLENGE_LAYOUT.clear();
	}

	/**
	 * Builds the four row texts. The header is the QA fixture when active, otherwise trade route
	 * or tracked by mission kind.
	 */
	private static List<String> missionTexts(MissionTrackerApi.ActiveMission mission, boolean qaActive) {
		MutableComponent header = Component.translatable(qaActive
				? "hud.b7_survival.quest.qa_fixture"
				: mission.kind() == MissionTrackerApi.Kind.TRADE_ROUTE
						? "hud.b7_survival.quest.trade_route" : "hud.b7_survival.quest.tracked");
		MutableComponent title = Component.translatable(mission.titleTranslationKey());
		// Shows completed out of total objectives when there are objectives, otherwise the phase
		// text.
		MutableComponent line2 = mission.objectiveCount() > 0
				? Component.translatable("hud.b7_survival.quest.objectives",
						mission.completedObjectiveCount(), mission.objectiveCount())
				: Component.translatable(mission.phaseTranslationKey());
		MutableComponent line3 = mission.areaState() >= 2
				? Component.translatable("hud.b7_survival.quest.area_warning", mission.areaSeconds())
				: Component.translatable("hud.b7_survival.quest.target",
						mission.targetName().isBlank() ? "—" : mission.targetName());
		// Translations are resolved to strings here, so the cache key compares displayed text and
		// a language change produces a new layout.
		return List.of(header.getString(), title.getString(),
				line2.getString(), line3.getString());
	}

	/**
	 * Three rows: a header that switches to reward ready, the title, and progress against the
	 * target.
	 */
	private static List<String> challengeTexts(ChallengeData challenges,
			TutorialChallenge challenge, boolean ready) {
		MutableComponent header = Component.translatable(ready
				? "hud.b7_survival.challenge.reward_ready" : "hud.b7_survival.challenge.tracked");
		MutableComponent title = Component.translatable(challenge.titleTranslationKey());
		int current = challenges.progress(challenge.id());
		MutableComponent line2 = Component.translatable(challenge.objectiveTranslationKey(),
				current, challenge.target());
		return List.of(header.getString(), title.getString(), line2.getString());
	}
	private static void drawTrackerCard(GuiGraphicsExtractor g, Font font, TrackerCardLayout.Placed card,
			int x, int width, int status, int... textColors) {
		int y = card.y(), height = card.height();
		drawModernPanel(g, x, y, width, height, status);
		// A raised header block with a steel rule under it and a status-coloured stripe down the
		// left side.
		g.fill(x + 2, y + 2, x + width - 2, y + card.headerBottom(), PANEL_RAISED);
		g.fill(x + 2, y + card.headerBottom(), x + width - 2, y + card.headerBottom() + 1, BRUSHED_STEEL);
		g.fill(x + 2, y + 2, x + 4, y + height - 2, status);
		for (TrackerCardLayout.Row row : card.rows()) {
			int color = textColors[Math.min(row.section(), textColors.length - 1)];
			g.text(font, row.text(), x + 8, y + row.dy(), color, false);
		}
		if (card.pages() > 1) {
			// One dot per page, four pixels apart and right-aligned, capped at what the width
			// allows. Example: width 140 allows 32. The current page is clamped to the last dot.
			int dots = Math.min(card.pages(), Math.max(1, (width - 12) / 4));
			int current = Math.min(card.page(), dots - 1);
			for (int index = 0; index < dots; index++) {
				int dotX = x + width - 7 - (dots - 1 - index) * 4;
				g.fill(dotX, y + height - 6, dotX + 2, y + height - 4,
						index == current ? ACCENT_BRIGHT : MUTED);
			}
		}
	}
	/**
	 * Radar footprint used to decide whether the tracker column fits beside it.
	 */
	static final int RADAR_WIDTH = 152, RADAR_TOP = 4, RADAR_SIDE_GAP = 4;
	static final int MIN_SIDE_TRACKER_WIDTH = 72, TRACKER_BOTTOM_RESERVE = 36;

	static int radarRight(int screenWidth) {
		// The radar is centred, but no closer than the side gap to the left edge. Example: screen
		// 480 gives 164 + 152 = 316.
		return Math.max(RADAR_SIDE_GAP, (screenWidth - RADAR_WIDTH) / 2) + RADAR_WIDTH;
	}
	static int sideTrackerRoom(int screenWidth) {
		int rightEdge = screenWidth - TRACKER_MARGIN;
		// Example: screen 480 gives 474 - 320 = 154, which is at least 72, so the column sits
		// beside the radar.
		return rightEdge - (radarRight(screenWidth) + RADAR_SIDE_GAP);
	}
	static boolean besideRadar(int screenWidth) {
		return sideTrackerRoom(screenWidth) >= MIN_SIDE_TRACKER_WIDTH;
	}
	static int challengeTrackerWidth(int screenWidth) {
		// Beside the radar the width is capped by the side room; otherwise by the screen less both
		// margins, never below 16.
		return besideRadar(screenWidth)
				? Math.min(CHALLENGE_TRACKER_WIDTH, sideTrackerRoom(screenWidth))
				: Math.max(16, Math.min(CHALLENGE_TRACKER_WIDTH, screenWidth - TRACKER_MARGIN * 2));
	}
	static int challengeTrackerX(int screenWidth, int width) {
		// Beside the radar the column starts just past it; otherwise it is right-aligned. Example:
		// screen 300 has room 64, under 72, so x is 300 - 140 - 6 = 154.
		return besideRadar(screenWidth)
				? radarRight(screenWidth) + RADAR_SIDE_GAP
				: Math.max(TRACKER_MARGIN, screenWidth - width - TRACKER_MARGIN);
	}
	static int challengeTrackerY(int screenWidth, int width, boolean targeted) {
		// Beside the radar the column starts at the radar top. Below it, a column left of x 156
		// drops to the stacked y when a knowledge target is shown, and otherwise starts at 73.
		if (besideRadar(screenWidth)) return RADAR_TOP;
		int x = challengeTrackerX(screenWidth, width);
		boolean occupiesMapColumn = x < 156;
		return targeted && occupiesMapColumn ? STACKED_TRACKER_Y
				: Math.max(TRACKER_MARGIN, RADAR_RESERVED_BOTTOM + 2);
	}
	/** Starts at the tracker column top, pushed below the hazard panel when that panel overlaps it. */
	static int trackerStackY(int screenWidth, int width, boolean targeted, int hazardBottom) {
		int channelY = challengeTrackerY(screenWidth, width, targeted);
		// A hazard bottom of 0 means no overlap, and the column top is used as is.
		return hazardBottom > 0 ? Math.max(channelY, hazardBottom + TRACKER_STACK_GAP) : channelY;
	}
	static int trackerColumnBottom(int screenHeight) {
		// Leaves 36 pixels free at the bottom of the screen.
		return screenHeight - TRACKER_BOTTOM_RESERVE;
	}

	/** Bottom of the hazard panel over the tracker column; 0 when the hazard HUD is hidden. */
	static int hazardPanelBottom(int screenWidth, int trackerX, int trackerWidth) {
		// A hidden hazard HUD never pushes the trackers down.
		if (!ClientDangerState.showHazardHud()) return 0;
		return hazardPanelBottom(screenWidth, trackerX, trackerWidth, ClientDangerState.sheltered());
	}

	/** Bottom edge of the 146 px hazard panel when it overlaps the tracker column, else 0. */
	static int hazardPanelBottom(int screenWidth, int trackerX, int trackerWidth, boolean sheltered) {
		// Example: screen 480 puts the panel at 327 to 473, which overlaps a tracker at 320 to
		// 460. The expedition right is 156 + 168 = 324, so the top is 7 and the bottom 35, or 45
		// when sheltered.
		int width = 146;
		int panelLeft = Math.max(4, screenWidth - width - 7);
		if (trackerX + trackerWidth <= panelLeft || trackerX >= panelLeft + width) return 0;
		int expeditionRight = Math.max(4, (screenWidth - 168) / 2) + 168;
		int top = panelLeft < expeditionRight + 2 ? 58 : 7;
		return top + (sheltered ? 38 : 28);
	}
	static void drawModernPanel(GuiGraphicsExtractor g, int left, int top, int width, int height, int accent) {
		// Layers in order: background, inner panel, dark outer outline, steel inner outline, a
		// bright top rule and a darker bottom rule.
		g.fill(left, top, left + width, top + height, BACKGROUND);
		g.fill(left + 2, top + 2, left + width - 2, top + height - 2, PANEL);
		g.outline(left, top, width, height, BORDER_DARK);
		g.outline(left + 1, top + 1, width - 2, height - 2, BRUSHED_STEEL);
		g.fill(left + 3, top + 1, left + width - 3, top + 2, BRUSHED_STEEL_BRIGHT);
		g.fill(left + 3, top + height - 2, left + width - 3, top + height - 1, BRUSHED_STEEL);
		// A short accent tick on the right edge, from 8 pixels down to 18 or 7 above the bottom,
		// whichever is higher.
		g.fill(left + width - 2, top + 8, left + width - 1, top + Math.min(height - 7, 18), accent);
	}
	private static void drawDrinkProgress(GuiGraphicsExtractor g) {
		DirectDrinkProgressPayload progress = ClientSurvivalState.drink();
		// Drawn only while both total and remaining ticks are positive, which also keeps the
		// fraction free of division by zero.
		if (progress.totalTicks() <= 0 || progress.remainingTicks() <= 0) return;
		// A 54 pixel bar centred horizontally, 15 pixels below the screen middle.
		int width = 54, x = (g.guiWidth() - width) / 2, y = g.guiHeight() / 2 + 15;
		// Elapsed fraction. Example: 8 of 32 ticks remaining gives 0.75, which fills 39 of the 52
		// interior pixels.
		float progressFraction = 1f - (float) progress.remainingTicks() / progress.totalTicks();
		g.fill(x, y, x + width, y + 5, 0xB00C0B0A);
		g.fill(x + 1, y + 1, x + 1 + Math.round((width - 2) * progressFraction), y + 4, 0xFF78969C);
	}
}
