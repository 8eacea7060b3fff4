/*
 * The ids of the vanilla HUD layers as NeoForge names them, and the translation to and from the
 * ids of Fabric's HUD elements (VanillaHudElements) that NeoFabKlient wraps.
 */
package de.calsator.neofab.neoforge.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    public static final Identifier CAMERA_OVERLAYS = id("camera_overlays");
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier SPECTATOR_MENU = id("spectator_menu");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier ARMOR_LEVEL = id("armor_level");
    public static final Identifier PLAYER_HEALTH = id("player_health");
    public static final Identifier FOOD_LEVEL = id("food_level");
    public static final Identifier AIR_LEVEL = id("air_level");
    public static final Identifier VEHICLE_HEALTH = id("vehicle_health");
    public static final Identifier CONTEXTUAL_INFO_BAR_BACKGROUND = id("contextual_info_bar_background");
    public static final Identifier CONTEXTUAL_INFO_BAR = id("contextual_info_bar");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
    public static final Identifier SELECTED_ITEM_NAME = id("selected_item_name");
    public static final Identifier SPECTATOR_TOOLTIP = id("spectator_tooltip");
    public static final Identifier EFFECTS = id("effects");
    public static final Identifier BOSS_OVERLAY = id("boss_overlay");
    public static final Identifier SLEEP_OVERLAY = id("sleep_overlay");
    public static final Identifier DEMO_OVERLAY = id("demo_overlay");
    public static final Identifier SCOREBOARD_SIDEBAR = id("scoreboard_sidebar");
    public static final Identifier OVERLAY_MESSAGE = id("overlay_message");
    public static final Identifier TITLE = id("title");
    public static final Identifier CHAT = id("chat");
    public static final Identifier TAB_LIST = id("tab_list");
    public static final Identifier SUBTITLE_OVERLAY = id("subtitle_overlay");

    /** Fabric element id to NeoForge layer id. */
    private static final Map<Identifier, Identifier> NEOFORGE = new LinkedHashMap<>();
    /** NeoForge layer id to the Fabric element it is drawn with. */
    private static final Map<Identifier, Identifier> FABRIC = new LinkedHashMap<>();

    static {
        paar(VanillaHudElements.MISC_OVERLAYS, CAMERA_OVERLAYS);
        paar(VanillaHudElements.CROSSHAIR, CROSSHAIR);
        paar(VanillaHudElements.SPECTATOR_MENU, SPECTATOR_MENU);
        paar(VanillaHudElements.HOTBAR, HOTBAR);
        paar(VanillaHudElements.ARMOR_BAR, ARMOR_LEVEL);
        paar(VanillaHudElements.HEALTH_BAR, PLAYER_HEALTH);
        paar(VanillaHudElements.FOOD_BAR, FOOD_LEVEL);
        paar(VanillaHudElements.AIR_BAR, AIR_LEVEL);
        paar(VanillaHudElements.MOUNT_HEALTH, VEHICLE_HEALTH);
        paar(VanillaHudElements.INFO_BAR, CONTEXTUAL_INFO_BAR);
        paar(VanillaHudElements.EXPERIENCE_LEVEL, EXPERIENCE_LEVEL);
        paar(VanillaHudElements.HELD_ITEM_TOOLTIP, SELECTED_ITEM_NAME);
        paar(VanillaHudElements.SPECTATOR_TOOLTIP, SPECTATOR_TOOLTIP);
        paar(VanillaHudElements.MOB_EFFECTS, EFFECTS);
        paar(VanillaHudElements.BOSS_BAR, BOSS_OVERLAY);
        paar(VanillaHudElements.SLEEP, SLEEP_OVERLAY);
        paar(VanillaHudElements.DEMO_TIMER, DEMO_OVERLAY);
        paar(VanillaHudElements.SCOREBOARD, SCOREBOARD_SIDEBAR);
        paar(VanillaHudElements.OVERLAY_MESSAGE, OVERLAY_MESSAGE);
        paar(VanillaHudElements.TITLE_AND_SUBTITLE, TITLE);
        paar(VanillaHudElements.CHAT, CHAT);
        paar(VanillaHudElements.PLAYER_LIST, TAB_LIST);
        paar(VanillaHudElements.SUBTITLES, SUBTITLE_OVERLAY);
        // Fabric draws the info bar's background and bar as one element.
        FABRIC.put(CONTEXTUAL_INFO_BAR_BACKGROUND, VanillaHudElements.INFO_BAR);
    }

    private VanillaGuiLayers() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    private static void paar(Identifier fabric, Identifier neoforge) {
        NEOFORGE.put(fabric, neoforge);
        FABRIC.put(neoforge, fabric);
    }

    /** The NeoForge layer id of a Fabric HUD element; an id that is no vanilla element stays as it is. */
    public static Identifier neoforge(Identifier fabricElement) {
        return NEOFORGE.getOrDefault(fabricElement, fabricElement);
    }

    /** The Fabric HUD element a NeoForge layer id is drawn with; a mod's own layer id stays as it is. */
    public static Identifier fabric(Identifier layer) {
        return FABRIC.getOrDefault(layer, layer);
    }
}
