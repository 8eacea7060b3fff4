/*
 * Edits a WorldCreationSettings draft for a CreateWorldScreen on three tabs: the XP percent, four
 * zombie paces and the rules from B7Regeln. The constructor copies the settings into mutable
 * fields. init lays out through mass(), builds the tab buttons, the current page's fields from
 * B7Regeln.SEITEN, the code row on page 0, and apply and cancel. Every field change updates its
 * field and calls codeNeu to refresh the shareable code, and codeAnwenden loads a parsed code and
 * rebuilds. Apply passes a new WorldCreationSettings to XpSettingsClient.setDraft and returns to
 * the parent; cancel returns without it.
 */
package com.ixnovik.survival.xp.client;

import com.ixnovik.survival.client.DtcFrontendTypography;
import com.ixnovik.survival.client.PostApocalypticUiTheme;
import com.ixnovik.survival.xp.B7Code;
import com.ixnovik.survival.xp.B7Regeln;
import com.ixnovik.survival.xp.WorldCreationSettings;
import com.ixnovik.survival.xp.XpWorldSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class CreateGameSettingsScreen extends Screen {
	private static final String KEY = "b7_survival.world_settings.";
	/**
	 * Pace values cycle 0 to 3 and are labelled through the keys pace.0 to pace.3.
	 */
	private static final List<Integer> PACES = List.of(0, 1, 2, 3);
	private final CreateWorldScreen parent;
	private int xpPercent;
	private int day;
	private int night;
	private int feral;
	private int bloodMoon;
	/**
	 * Holds a value for every rule key, seeded in the constructor, so apply always passes a full
	 * map.
	 */
	private final Map<String, Integer> regeln = new HashMap<>();
	/**
	 * Active tab index 0 to 2; as a field it survives rebuildWidgets, which calls init again.
	 */
	private int seite;
	/**
	 * The layout fields below are computed in mass() on every init and shared by init and
	 * extractRenderState.
	 */
	private int breite;
	private int links;
	private int oben;
	private int hoehe;
	private int schritt;
	private int reiterY;
	private int felderY;
	private int fussY;
	private static final int TRENNER = 0xFF2F2D2A;
	private EditBox codeFeld;
	// 0 = Hinweis, 1 = übernommen, 2 = ungültig, 3 = kopiert
	private int meldung;

	CreateGameSettingsScreen(CreateWorldScreen parent, WorldCreationSettings settings) {
		super(Component.translatable(KEY + "title"));
		this.parent = parent;
		xpPercent = settings.xpPercent();
		day = settings.zombieDay();
		night = settings.zombieNight();
		feral = settings.zombieFeral();
		bloodMoon = settings.zombieBloodMoon();
		for (var regel : B7Regeln.ALLE) {
			regeln.put(regel.key(), settings.regel(regel.key()));
		}
	}

	@Override
	protected void init() {
		mass();
		// Cleared first so that on pages 1 and 2, where no code row is built, codeNeu and
		// codeAnwenden see null and do nothing.
		codeFeld = null;
		// Three tabs separated by 4 px gaps, and the last one takes the remainder. For breite 300,
		// (292)/3 gives 97, so the third tab is 300 - 2*101 = 98, absorbing the rounding.
		int reiterBreite = (breite - 8) / 3;
		for (int i = 0; i < 3; i++) {
			int indAktion = i;
			addRenderableWidget(Button.builder(Component.translatable(KEY + "page." + i), b -> {
				// Clicking the current tab does nothing; any other tab triggers a full rebuild for
				// the new page.
				if (seite != indAktion) {
					seite = indAktion;
					rebuildWidgets();
				}
			}).bounds(links + i * (reiterBreite + 4), reiterY, i == 2 ? breite - 2 * (reiterBreite + 4) : reiterBreite, 20).build());
		}
		// Two columns 6 px apart: i % 2 picks the column and i / 2 the row, and the right column
		// takes the leftover width. For breite 440, both columns are 217.
		int spalte = (breite - 6) / 2;
		List<String> ids = B7Regeln.SEITEN.get(seite);
		for (int i = 0; i < ids.size(); i++) {
			int x = links + i % 2 * (spalte + 6);
			int y = felderY + i / 2 * schritt;
			addRenderableWidget(feld(ids.get(i), x, y, i % 2 == 0 ? spalte : breite - spalte - 6));
		}
		// The code row sits on row 3, and extractRenderState draws its label on row 2 and its hint
		// on row 4, so page 0 shares these rows with the code section.
		if (seite == 0) {
			codeZeile();
		}
		int seitenY = fussY;
		// Apply gets 58% of the width minus the gap; for breite 440 that is 432*58/100 = 250,
		// leaving 182 for cancel after the 8 px gap.
		int applyBreite = (breite - 8) * 58 / 100;
		addRenderableWidget(Button.builder(Component.translatable(KEY + "apply"), b -> {
			XpSettingsClient.setDraft(parent, new WorldCreationSettings(xpPercent, day, night, feral, bloodMoon, regeln));
			onClose();
		}).bounds(links, seitenY, applyBreite, 20).build());
		addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
				.bounds(links + applyBreite + 8, seitenY, breite - applyBreite - 8, 20).build());
	}

	private void mass() {
		// Content is capped at 440 px with at least 14 px margin per side. For a width of 854,
		// breite is 440 and links is 207.
		breite = Math.min(440, width - 28);
		links = (width - breite) / 2;
		// Row step shrinks on short windows: a height of 230 gives 21, 250 gives 22, and anything
		// from 262 up gives 24.
		schritt = height < 240 ? 21 : height < 262 ? 22 : 24;
		// Panel height covers the six field rows plus fixed header and footer space, so a step of
		// 24 gives 248. oben centres it but never goes above 1.
		hoehe = 104 + 6 * schritt;
		oben = Math.max(1, (height - hoehe) / 2);
		reiterY = oben + 42;
		felderY = reiterY + 26;
		// The footer starts 8 px below the sixth field row.
		fussY = felderY + 6 * schritt + 8;
	}

	private WorldCreationSettings aktuell() {
		return new WorldCreationSettings(xpPercent, day, night, feral, bloodMoon, regeln);
	}

	private void codeZeile() {
		int y = felderY + 3 * schritt;
		// Each button is at least 62 px or 21% of the width, and the code box gets the rest minus
		// two 6 px gaps. For breite 440: buttons 92, box 244, and the copy button gets
		// 440-244-92-12 = 92.
		int knopfBreite = Math.max(62, breite * 21 / 100);
		int wertBreite = breite - 2 * (knopfBreite + 6);
		codeFeld = new EditBox(font, links, y, wertBreite, 20, Component.translatable(KEY + "code.label"));
		codeFeld.setMaxLength(24);
		codeFeld.setValue(B7Code.code(aktuell()));
		// The responder is attached after the initial setValue, so filling the box does not run
		// codeGeaendert and does not disturb the current meldung.
		codeFeld.setResponder(this::codeGeaendert);
		addRenderableWidget(codeFeld);
		addRenderableWidget(Button.builder(Component.translatable(KEY + "code.apply"), b -> codeAnwenden())
				.bounds(links + wertBreite + 6, y, knopfBreite, 20).build());
		addRenderableWidget(Button.builder(Component.translatable(KEY + "code.copy"), b -> {
			// Copies the code of the current values, not whatever text is typed in the box.
			minecraft.keyboardHandler.setClipboard(B7Code.code(aktuell()));
			meldung = 3;
		}).bounds(links + wertBreite + knopfBreite + 12, y, breite - wertBreite - knopfBreite - 12, 20).build());
	}

	private void codeNeu() {
		if (codeFeld != null) {
			// The message is reset before setValue; the responder that setValue triggers only
			// raises the invalid state for unreadable input.
			meldung = 0;
			codeFeld.setValue(B7Code.code(aktuell()));
		}
	}

	private void codeGeaendert(String eingabe) {
		// Input is flagged only when it cannot be parsed and has at least 15 raw characters, so a
		// half-typed code is not marked. Otherwise invalid and copied clear back to the hint,
		// while the applied message stays.
		if (B7Code.lese(eingabe).isEmpty() && B7Code.roh(eingabe).length() >= 15) {
			meldung = 2;
		} else if (meldung == 2 || meldung == 3) {
			meldung = 0;
		}
	}

	private void codeAnwenden() {
		if (codeFeld == null) {
			return;
		}
		// An unreadable code changes no values and only shows the invalid message.
		var geladen = B7Code.lese(codeFeld.getValue());
		if (geladen.isEmpty()) {
			meldung = 2;
			return;
		}
		var stand = geladen.get();
		xpPercent = stand.xpPercent();
		day = stand.zombieDay();
		night = stand.zombieNight();
		feral = stand.zombieFeral();
		bloodMoon = stand.zombieBloodMoon();
		for (var regel : B7Regeln.ALLE) {
			// Only effective rules are taken from the code; the others keep their current value,
			// matching their disabled fields.
			if (regel.wirksam()) {
				regeln.put(regel.key(), stand.regel(regel.key()));
			}
		}
		meldung = 1;
		// Rebuilding makes every widget show the loaded values, and init refills the box from
		// aktuell(). meldung stays 1 because the responder is attached after that fill.
		rebuildWidgets();
	}

	private AbstractWidget feld(String id, int x, int y, int breite) {
		return switch (id) {
			case "xp" -> CycleButton.builder(v -> Component.translatable("b7_survival.world_settings.percent", v), xpPercent)
					.withValues(XpWorldSettings.PRESETS)
					.create(x, y, breite, 20, Component.translatable("b7_survival.world_settings.multiplier"), (button, value) -> {
						xpPercent = value;
						codeNeu();
					});
			case "zombie_day" -> tempo(id, day, x, y, breite, value -> day = value);
			case "zombie_night" -> tempo(id, night, x, y, breite, value -> night = value);
			case "zombie_feral" -> tempo(id, feral, x, y, breite, value -> feral = value);
			case "zombie_blood_moon" -> tempo(id, bloodMoon, x, y, breite, value -> bloodMoon = value);
			// Any id other than xp and the four paces is treated as a rule key and looked up
			// through B7Regeln.regel.
			default -> regelFeld(B7Regeln.regel(id), x, y, breite);
		};
	}

	private AbstractWidget tempo(String id, int current, int x, int y, int breite, IntConsumer set) {
		return CycleButton.builder(v -> Component.translatable("b7_survival.world_settings.pace." + v), current)
				.withValues(PACES)
				.create(x, y, breite, 20, Component.translatable("b7_survival.world_settings." + id), (button, value) -> {
					set.accept(value);
					codeNeu();
				});
	}

	private AbstractWidget regelFeld(B7Regeln.Regel regel, int x, int y, int breite) {
		// A key missing from the map falls back to the rule's default.
		int aktuell = regeln.getOrDefault(regel.key(), regel.standard());
		CycleButton<Integer> feld = CycleButton.builder(v -> anzeige(regel, v), aktuell)
				.withValues(regel.werte())
				.create(x, y, breite, 20, Component.translatable("b7_survival.world_settings.rule." + regel.key()),
						(button, value) -> {
							regeln.put(regel.key(), value);
							codeNeu();
						});
		if (regel.wirksam()) {
			feld.setTooltip(Tooltip.create(Component.translatable("b7_survival.world_settings.rule." + regel.key() + ".tip")));
		} else {
			// Rules that are not in effect stay visible but inactive, with the pending tooltip,
			// and still go into the applied settings.
			feld.active = false;
			feld.setTooltip(Tooltip.create(Component.translatable("b7_survival.world_settings.pending")));
		}
		return feld;
	}

	static Component anzeige(B7Regeln.Regel regel, int value) {
		return switch (regel.art()) {
			case PROZENT -> Component.translatable("b7_survival.world_settings.percent", value);
			case MINUTEN -> Component.translatable("b7_survival.world_settings.value.minutes", value);
			case STUNDEN -> Component.translatable("b7_survival.world_settings.value.hours", value);
			// Zero days reads as disabled, except for bloodMoonRange, which shows zero days. One
			// day uses the singular key, and any other count uses the plural.
			case TAGE -> value == 0
					? Component.translatable("b7_survival.world_settings." + (regel.key().equals("bloodMoonRange") ? "value.days" : "value.disabled"), value)
					: Component.translatable("b7_survival.world_settings." + (value == 1 ? "value.day" : "value.days"), value);
			// Named values use a key built from the rule key and the number, for example
			// value.<key>.2.
			case BENANNT -> Component.translatable("b7_survival.world_settings.value." + regel.key() + "." + value);
			default -> Component.literal(Integer.toString(value));
		};
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// The panel reaches 12 px past the content on each side.
		int left = links - 12;
		int panelWidth = breite + 24;
		if (PostApocalypticUiTheme.showsWorldStill()) {
			PostApocalypticUiTheme.drawGlassPanel(g, left, oben, panelWidth, hoehe, true);
		} else {
			PostApocalypticUiTheme.drawMaterialPanel(g, left, oben, panelWidth, hoehe, true);
		}
		var creatorTitle = Component.literal(title.getString().toUpperCase(Locale.ROOT));
		int titleY = oben + 7;
		DtcFrontendTypography.drawFittedText(g, font, DtcFrontendTypography.heading(creatorTitle),
				links, titleY, breite, PostApocalypticUiTheme.primaryTextColor());
		// The accent line follows the title width, clamped to 24–240 px and never wider than the
		// content.
		int accentWidth = Math.min(breite, Math.max(24, Math.min(240, font.width(creatorTitle))));
		g.fill(links, titleY + 16, links + accentWidth, titleY + 18, PostApocalypticUiTheme.signalColor());
		DtcFrontendTypography.drawFittedText(g, font,
				Component.translatable(KEY + "create_only"), links, titleY + 22,
				breite, PostApocalypticUiTheme.mutedTextColor());
		g.fill(links, fussY - 5, links + breite, fussY - 4, TRENNER);
		if (seite == 0) {
			int codeY = felderY + 2 * schritt;
			g.fill(links, codeY + 5, links + breite, codeY + 6, TRENNER);
			DtcFrontendTypography.drawFittedText(g, font,
					DtcFrontendTypography.body(Component.translatable(KEY + "code.label")), links, codeY + 11, breite,
					PostApocalypticUiTheme.primaryTextColor());
			int hinweisY = felderY + 4 * schritt + 3;
			// The neutral hint is muted and spans two lines; applied, invalid and copied messages
			// use one line in the signal colour.
			boolean neutral = meldung == 0;
			String key = meldung == 1 ? KEY + "code.applied"
					: meldung == 2 ? KEY + "code.invalid" : meldung == 3 ? KEY + "code.copied" : KEY + "code.hint.1";
			DtcFrontendTypography.drawFittedText(g, font,
					DtcFrontendTypography.body(Component.translatable(key)), links, hinweisY, breite,
					neutral ? PostApocalypticUiTheme.mutedTextColor() : PostApocalypticUiTheme.signalColor());
			if (neutral) {
				DtcFrontendTypography.drawFittedText(g, font,
						DtcFrontendTypography.body(Component.translatable(KEY + "code.hint.2")), links, hinweisY + 11, breite,
						PostApocalypticUiTheme.mutedTextColor());
			}
		}
		// Widgets are drawn after the panel and texts so they sit on top; the tab marker and
		// footer accent come afterwards so they overlay the buttons.
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		// Repeats the tab geometry from init so the marker lines up with the active tab's button.
		int reiterBreite = (breite - 8) / 3;
		int reiterX = links + seite * (reiterBreite + 4);
		int breiteAktiv = seite == 2 ? breite - 2 * (reiterBreite + 4) : reiterBreite;
		g.fill(reiterX, reiterY, reiterX + 3, reiterY + 20, PostApocalypticUiTheme.signalColor());
		g.fill(reiterX + 3, reiterY + 19, reiterX + breiteAktiv, reiterY + 20, PostApocalypticUiTheme.signalColor());
		g.fill(links, fussY, links + 3, fussY + 20, PostApocalypticUiTheme.signalColor());
	}

	@Override
	public void onClose() {
		// Both apply and cancel come back here; only apply has stored the draft before returning
		// to the parent.
		minecraft.gui.setScreen(parent);
	}
}
