/*
 * Cancels two known chat notices from other mods before they show in chat: one translatable
 * message matched by its key and one plain message matched by a text prefix. install() registers
 * systemChat and a logout listener that empties LOGGED, so each kind of notice is logged once per
 * connection.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ClientChatReceivedEvent;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Hides known system chat notices posted by other mods.
 */
public final class ForeignChatNotices {
    /**
     * Matched as a case-sensitive prefix of the message text, so any text after it may vary.
     */
    static final String IMMERSIVE_VEHICLES_CULLING_PREFIX =
            "IV HAS DETECTED THAT ENTITY CULLING MOD IS PRESENT.";

    /**
     * Compared only with the key of the top-level translatable contents, not with its arguments or
     * siblings.
     */
    static final String TACZ_CLOTH_CONFIG_KEY =
            "gui.tacz.cloth_config_warning.tips";

    /**
     * Notice kinds already logged since the last logout, shared by all calls.
     */
    private static final Set<Notice> LOGGED =
            EnumSet.noneOf(Notice.class);

    private ForeignChatNotices() {
    }

    /**
     * Known notices of other mods that are hidden from chat.
     */
    enum Notice {
        IMMERSIVE_VEHICLES_ENTITY_CULLING,
        TACZ_CLOTH_CONFIG
    }

    /**
     * Installs the suppression on the supplied event bus.
     *
     * @param bus the event bus to listen on.
     */
    public static void install(IEventBus bus) {
        bus.addListener(
                ForeignChatNotices::systemChat);
        bus.addListener(
                (ClientPlayerNetworkEvent.LoggingOut event) -> LOGGED.clear());
    }

    /**
     * Cancels recognized notices. The message text of each
     * notice is logged once until the log set is cleared.
     *
     * @param event the cancellable system chat event.
     */
    static void systemChat(
            ClientChatReceivedEvent.System event) {
        // Action-bar overlay messages are never touched.
        if (event.isOverlay()) {
            return;
        }
        Notice notice = classify(event.getMessage());
        if (notice == null) {
            return;
        }
        event.setCanceled(true);
        // add returns true only the first time a kind is seen, which keeps repeated notices out of
        // the log.
        if (LOGGED.add(notice)) {
            DtcSurvivalMod.LOGGER.info(
                    "Hid {} chat notice of another mod: {}",
                    notice, event.getMessage().getString());
        }
    }

    /**
     * Matches one system chat component against the
     * known foreign notices.
     *
     * @param component the chat component, may be null.
     * @return the matched notice, otherwise null.
     */
    static Notice classify(Component component) {
        if (component == null) {
            return null;
        }
        if (component.getContents() instanceof
                TranslatableContents contents
                && TACZ_CLOTH_CONFIG_KEY.equals(
                        contents.getKey())) {
            return Notice.TACZ_CLOTH_CONFIG;
        }
        return component.getString().startsWith(
                IMMERSIVE_VEHICLES_CULLING_PREFIX)
                ? Notice.IMMERSIVE_VEHICLES_ENTITY_CULLING
                : null;
    }
}
