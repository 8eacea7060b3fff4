/*
 * Shows the current world rules in game on a paged, read-only panel, opened from the pause menu.
 * init lays out a centred panel sized from the window, adds three page tabs plus copy and back
 * buttons, and sends one rule-state request to the server if both channels are registered. stand
 * takes the reply, decodes its code string into the values, and rebuilds the widgets so the copy
 * button becomes active. tick counts down the waiting and "copied" timers. Rendering draws
 * two-column cards for the keys of the selected page, followed by the code line and the tab and
 * footer accent bars.
 */
package com.ixnovik.survival.xp.client;

import com.ixnovik.survival.client.DtcFrontendTypography;
import com.ixnovik.survival.client.PostApocalypticUiTheme;
import com.ixnovik.survival.xp.B7Code;
import com.ixnovik.survival.xp.B7Regeln;
import com.ixnovik.survival.xp.B7Regelstand;
import com.ixnovik.survival.xp.WorldCreationSettings;
import com.ixnovik.survival.xp.XpSettingsNetwork;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

final class XpSettingsScreen extends Screen {
    private static final String KEY = "b7_survival.world_settings.";

    private final Screen parent;
    /**
     * Stays null until stand decodes a valid code; rendering shows a waiting or unavailable note
     * for as long as it is null.
     */
    private WorldCreationSettings werte;
    private String code;
    /**
     * Chooses between the overview.note and overview.legacy lines under the title; stand
     * overwrites it from the server reply.
     */
    private boolean ausDatei = true;
    /**
     * Survives rebuildWidgets, which reruns init on every tab switch and resize, so the request is
     * sent at most once per screen instance.
     */
    private boolean gefragt;
    /**
     * Ticks left in which a missing reply is still shown as waiting rather than unavailable.
     */
    private int pendingTicks;
    private int kopiertTicks;
    /**
     * Index of the selected page, 0 to 2, used both for B7Regeln.SEITEN and for placing the tab
     * highlight.
     */
    private int seite;
    private int breite;
    private int links;
    private int oben;
    private int hoehe;
    private int schritt;
    private int reiterY;
    private int felderY;
    private int fussY;
    /**
     * Width left for the code label and code text on the footer row, to the left of the copy
     * button.
     */
    private int codeBreite;

    private static final int TRENNER = 0xFF2F2D2A;
    private static final int ZELLE = 0x55000000;

    XpSettingsScreen(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel layout follows the window size; the row step shrinks on low screens.
        breite = Math.min(440, width - 28);
        links = (width - breite) / 2;
        schritt = height < 240 ? 21 : height < 262 ? 22 : 24;
        hoehe = 104 + 6 * schritt;
        oben = Math.max(1, (height - hoehe) / 2);
        reiterY = oben + 42;
        felderY = reiterY + 26;
        fussY = felderY + 6 * schritt + 8;

        // Three tabs with 4-pixel gaps; the last one absorbs the rounding, so for breite 372 the
        // tabs are 121, 121 and 122 wide.
        int tab = (breite - 8) / 3;
        for (int index = 0; index < 3; index++) {
            int own = index;
            addRenderableWidget(Button.builder(Component.translatable(KEY + "page." + index),
                            button -> {
                                // Clicking the tab that is already selected does nothing, which
                                // avoids a needless rebuild.
                                if (seite != own) {
                                    seite = own;
                                    rebuildWidgets();
                                }
                            })
                    .bounds(links + index * (tab + 4), reiterY,
                            index == 2 ? breite - 2 * (tab + 4) : tab, 20)
                    .build());
        }

        // For breite 372: back is 81 wide, copy 100, and the code text gets 372-81-100-20 = 171;
        // the minimums 56 and 76 only take effect on narrow windows.
        int zurueckBreite = Math.max(56, breite * 22 / 100);
        int kopierenBreite = Math.max(76, breite * 27 / 100);
        int frei = breite - zurueckBreite - kopierenBreite - 20;
        codeBreite = frei;
        Button kopieren = Button.builder(Component.translatable(KEY + "code.copy"), button -> {
                            if (code != null) {
                                minecraft.keyboardHandler.setClipboard(code);
                                kopiertTicks = 60;
                            }
                        })
                .bounds(links + breite - zurueckBreite - 6 - kopierenBreite, fussY, kopierenBreite, 20)
                .build();
        // Disabled until a code exists; stand calls rebuildWidgets, which reruns init and enables
        // the button.
        kopieren.active = code != null;
        addRenderableWidget(kopieren);
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> onClose())
                .bounds(links + breite - zurueckBreite, fussY, zurueckBreite, 20).build());

        // The rule state is asked for once, only if the server knows both channels.
        // Until it answers, the screen shows a waiting note instead of values.
        ClientPacketListener connection = minecraft.getConnection();
        // Both the question and the answer channel must exist on the connection, so a server
        // without them never gets the request and the screen ends up showing "unavailable".
        if (!gefragt
                && connection != null
                && NetworkRegistry.hasChannel(connection, B7Regelstand.Frage.TYPE.id())
                && NetworkRegistry.hasChannel(connection, B7Regelstand.Stand.TYPE.id())) {
            gefragt = true;
            pendingTicks = 100;
            ClientPacketDistributor.sendToServer(new B7Regelstand.Frage(), new CustomPacketPayload[0]);
        }
    }

    @Override
    public void tick() {
        // Both counters stop at zero; 100 ticks of waiting and 60 ticks of the "copied" label are
        // set elsewhere in this class.
        if (pendingTicks > 0) {
            pendingTicks--;
        }
        if (kopiertTicks > 0) {
            kopiertTicks--;
        }
    }

    void accept(XpSettingsNetwork.State value) {
        // The shown values come from stand() only.
    }

    void stand(B7Regelstand.Stand stand) {
        // A code that B7Code cannot read is ignored entirely: values, flag and timer stay as they
        // were, so the waiting period keeps running out.
        Optional<WorldCreationSettings> gelesen = B7Code.lese(stand.code());
        if (gelesen.isPresent()) {
            werte = gelesen.get();
            // The code shown and copied is re-encoded from the decoded values, not the received
            // string.
            code = B7Code.code(werte);
            ausDatei = stand.ausDatei();
            pendingTicks = 0;
            rebuildWidgets();
        }
    }

    private Component name(String key) {
        // Zombie-Eintraege liegen unter dem Schluessel selbst,
        // Spielregeln unter "rule.<schluessel>".
        if (key.equals("xp")) {
            // The xp entry is labelled with the multiplier key rather than a rule key.
            return Component.translatable(KEY + "multiplier");
        }
        return Component.translatable(KEY + (key.startsWith("zombie_") ? key : "rule." + key));
    }

    /**
     * Called only from the render branch where werte is non-null; keys other than xp and the four
     * zombie paces are looked up as B7Regeln rules.
     */
    private Component wert(String key) {
        return switch (key) {
            case "xp" -> Component.translatable(KEY + "percent", werte.xpPercent());
            case "zombie_day" -> Component.translatable(KEY + "pace." + werte.zombieDay());
            case "zombie_night" -> Component.translatable(KEY + "pace." + werte.zombieNight());
            case "zombie_feral" -> Component.translatable(KEY + "pace." + werte.zombieFeral());
            case "zombie_blood_moon" ->
                    Component.translatable(KEY + "pace." + werte.zombieBloodMoon());
            default -> CreateGameSettingsScreen.anzeige(B7Regeln.regel(key), werte.regel(key));
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The panel reaches 12 pixels past the content on each side; the glass style is used when
        // the theme reports that the world stays visible behind it.
        int panelX = links - 12;
        int panelWidth = breite + 24;
        if (PostApocalypticUiTheme.showsWorldStill()) {
            PostApocalypticUiTheme.drawGlassPanel(graphics, panelX, oben, panelWidth, hoehe, true);
        } else {
            PostApocalypticUiTheme.drawMaterialPanel(graphics, panelX, oben, panelWidth, hoehe, true);
        }
        int primary = PostApocalypticUiTheme.primaryTextColor();
        int muted = PostApocalypticUiTheme.mutedTextColor();
        int accent = PostApocalypticUiTheme.signalColor();
        MutableComponent titleText = Component.literal(title.getString().toUpperCase(Locale.ROOT));
        Component dtcTitle = DtcFrontendTypography.heading(titleText);
        DtcFrontendTypography.drawFittedText(graphics, font, dtcTitle,
                links, oben + 7, breite, primary);
        int ruleX = links;
        // The accent underline follows the title width, held between 24 and 240 pixels and never
        // wider than the panel.
        int ruleWidth = Math.min(breite, Math.max(24, Math.min(240, font.width(titleText))));
        graphics.fill(ruleX, oben + 23, ruleX + ruleWidth, oben + 25, accent);
        DtcFrontendTypography.drawFittedText(graphics, font,
                Component.translatable(KEY + (ausDatei ? "overview.note" : "overview.legacy")),
                links, oben + 29, breite, muted);
        graphics.fill(links, fussY - 5, links + breite, fussY - 4, TRENNER);

        if (werte == null) {
            graphics.centeredText(font, Component.translatable(KEY + (pendingTicks > 0 ? "waiting" : "unavailable")),
                    width / 2, felderY + 3 * schritt - 5, muted);
        } else {
            int gap = 6;
            // Entries fill two columns row by row: index 3 lands in row 1, right column; the right
            // card takes breite - kartenBreite - gap, so an odd breite gives it the extra pixel.
            int kartenBreite = (breite - gap) / 2;
            List<String> liste = B7Regeln.SEITEN.get(seite);
            for (int index = 0; index < liste.size(); index++) {
                int ober = felderY + index / 2 * schritt;
                int feld = index % 2;
                int x0 = links + feld * (kartenBreite + gap);
                int w = feld == 0 ? kartenBreite : breite - kartenBreite - gap;
                graphics.fill(x0, ober, x0 + w, ober + 20, ZELLE);
                graphics.fill(x0, ober + 19, x0 + w, ober + 20, TRENNER);
                Component valueFull = DtcFrontendTypography.body(wert(liste.get(index)));
                // The value keeps its natural width up to 55 percent of the card's inner width and
                // is right-aligned; the name gets whatever width remains.
                int valueWidth = Math.min(font.width(valueFull), (w - 18) * 55 / 100);
                DtcFrontendTypography.drawFittedText(graphics, font, valueFull,
                        x0 + w - 6 - valueWidth, ober + 6, valueWidth, primary);
                DtcFrontendTypography.drawFittedText(graphics, font, DtcFrontendTypography.body(name(liste.get(index))), x0 + 6, ober + 6,
                        w - 18 - valueWidth, muted);
            }
            DtcFrontendTypography.drawFittedText(graphics, font, DtcFrontendTypography.body(Component.translatable(
                    KEY + (kopiertTicks > 0 ? "code.copied" : "code.label"))),
                    links + 7, fussY + 1, codeBreite, kopiertTicks > 0 ? accent : muted);
            DtcFrontendTypography.drawFittedText(graphics, font, DtcFrontendTypography.body(Component.literal(code)), links + 7, fussY + 11,
                    codeBreite, primary);
        }
        // Widgets draw after the panel and cards, so the buttons sit on top of them, and the
        // accent bars below draw over the buttons.
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        // Repeats the tab geometry from init; both must change together, or the highlight will not
        // line up with its tab.
        int tabeBreite = (breite - 8) / 3;
        int tabX = links + seite * (tabeBreite + 4);
        int tabW = seite == 2 ? breite - 2 * (tabeBreite + 4) : tabeBreite;
        graphics.fill(tabX, reiterY, tabX + 3, reiterY + 20, accent);
        graphics.fill(tabX + 3, reiterY + 19, tabX + tabW, reiterY + 20, accent);
        graphics.fill(links, fussY, links + 3, fussY + 20, accent);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, normally the pause menu.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
