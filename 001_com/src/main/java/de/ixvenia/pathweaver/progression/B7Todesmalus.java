/*
 * Carries out the death penalty a respawned player receives, picked by the world's deathPenalty
 * rule. Debts for mode 1 are cached per server in a weakly keyed map, loaded lazily from a
 * properties file in the world root, keyed by player UUID, and the whole file is rewritten on
 * every change. tilge is the other side of that debt: it takes incoming XP, pays the debt with it
 * and hands back the rest. Mode 3 clears any debt and swaps in a fresh character through the
 * non-public CharacterProgressionOwner.commit, looked up once by reflection. Both modes first
 * reset the player's survival state.
 */
package de.ixvenia.pathweaver.progression;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.xp.WorldCreationSettings;
import com.ixnovik.survival.xp.WorldXpAwards;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.zusatz.Zusatz;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Todesmalus nach der Weltregel {@code deathPenalty}, angewendet nach dem Respawn.
 * <p>
 * - Modus 1 {@code nur_ep}: der Charakter bleibt, erhaelt aber eine EP-Schuld (ein Viertel der
 *   naechsten Stufenschwelle dazu, hoechstens die Haelfte), die mit spaeter gewonnenen EP getilgt wird.
 *   Die Schulden liegen je Welt in einer Properties-Datei.
 * - Modus 3 {@code endgueltiger_tod}: der Charakter beginnt neu.
 * Modus 2 wendet nichts an.
 */
public final class B7Todesmalus {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Relative name, resolved against the world root both when reading and when writing.
     */
    private static final String DATEI = "block7-xp-schuld.properties";
    private static final String TEXT = "b7_survival.world_settings.death.";
    /**
     * Weak keys let a server's entry go once the server object is unreachable; the synchronized
     * wrapper makes computeIfAbsent in schulden run under the map's lock.
     */
    private static final Map<MinecraftServer, Properties> SCHULD = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Resolved once when the class loads; null if the lookup failed, and neuerCharakter checks for
     * that before resetting.
     */
    private static final Method COMMIT = methode();

    private B7Todesmalus() {}

    private static Method methode() {
        try {
            // The lookup needs this exact parameter list; if the signature differs the method is
            // not found and mode 3 stops resetting characters.
            Method method = CharacterProgressionOwner.class.getDeclaredMethod(
                    "commit", ServerPlayer.class, CharacterProgressionStorage.class, CharacterProgressionStorage.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException found) {
            LOGGER.warn("B7_TODESMALUS commit nicht erreichbar: endgueltiger Tod setzt den Charakter nicht zurueck");
            return null;
        }
    }

    /** 1 = nur_ep, 2 = kein Todesmalus (Standard), 3 = endgueltiger_tod. */
    static int modus(MinecraftServer server) {
        // A missing server or a failing settings lookup falls back to 2, so no penalty is applied.
        if (server == null) return 2;
        try {
            return WorldCreationSettings.forWorld(server).map(s -> s.regel("deathPenalty")).orElse(2);
        } catch (RuntimeException ignored) {
            return 2;
        }
    }

    private static Properties schulden(MinecraftServer server) {
        // The file is read only on the first access per server; after that every read and write
        // uses the cached object, so later edits to the file go unseen while it is cached.
        return SCHULD.computeIfAbsent(server, s -> {
            Properties properties = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(
                    s.getWorldPath(LevelResource.ROOT).resolve(DATEI), StandardCharsets.UTF_8)) {
                // On a read or format error the properties object is still cached, so the broken
                // file is not read again for this server.
                properties.load(reader);
            } catch (NoSuchFileException ignored) {
                // Noch keine Datei: keine Schuld.
            } catch (IOException | IllegalArgumentException ungueltig) {
                LOGGER.warn("B7_TODESMALUS Schulden nicht lesbar", ungueltig);
            }
            return properties;
        });
    }

    private static long schuld(MinecraftServer server, ServerPlayer player) {
        try {
            // A missing entry counts as "0" and a negative stored value is clamped to 0; text that
            // is not a number also yields 0.
            return Math.max(0L, Long.parseLong(
                    schulden(server).getProperty(player.getUUID().toString(), "0").trim()));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static void setze(MinecraftServer server, ServerPlayer player, long schuld) {
        Properties properties = schulden(server);
        // Zero or negative debt removes the key rather than storing 0.
        if (schuld <= 0L) properties.remove(player.getUUID().toString());
        else properties.setProperty(player.getUUID().toString(), Long.toString(schuld));
        Path datei = server.getWorldPath(LevelResource.ROOT).resolve(DATEI);
        // The whole properties set is rewritten; if the write fails only a warning is logged and
        // the in-memory debt stays changed.
        try (BufferedWriter writer = Files.newBufferedWriter(datei, StandardCharsets.UTF_8)) {
            properties.store(writer, "Block 7: EP-Schuld nach Tod (Todesmalus Nur EP)");
        } catch (IOException unwritable) {
            LOGGER.warn("B7_TODESMALUS Schulden nicht speicherbar", unwritable);
        }
    }

    /**
     * Verrechnet eingehende EP (auf die aktuelle Welt skaliert) mit offener Schuld und gibt
     * die verbleibenden EP zurueck. Ohne Schuld oder bei einem Fehler bleiben die EP unveraendert.
     */
    public static long tilge(ServerPlayer player, long eingehend) {
        try {
            MinecraftServer server = player.level().getServer();
            long schuld = schuld(server, player);
            // With no debt, or no positive incoming XP, the amount comes back unchanged and the
            // file is not touched.
            if (schuld <= 0L || eingehend <= 0L) return eingehend;
            // The debt is compared against the XP scaled for this world, not against the raw
            // amount.
            long wirksam = WorldXpAwards.scaledForCurrentWorld(eingehend);
            if (wirksam <= 0L) return eingehend;
            // Debt absorbs all of the XP: the caller gets 0, and the "paid" message is sent only
            // when the debt lands exactly on zero.
            if (wirksam <= schuld) {
                setze(server, player, schuld - wirksam);
                if (schuld - wirksam <= 0L) {
                    player.sendSystemMessage(Component.translatable(TEXT + "paid"));
                }
                return 0L;
            }
            setze(server, player, 0L);
            player.sendSystemMessage(Component.translatable(TEXT + "paid"));
            // The leftover scaled XP is mapped back to raw XP in proportion. Example: eingehend
            // 100, wirksam 200, schuld 50 gives 100 * 150 / 200 = 75. The floor of 1 keeps a small
            // remainder from rounding down to 0.
            return Math.max(1L, eingehend * (wirksam - schuld) / wirksam);
        } catch (RuntimeException ignored) {
            return eingehend;
        }
    }

    public static void nachRespawn(PlayerEvent.PlayerRespawnEvent event) {
        try {
            // Respawns after leaving the End are not deaths and are skipped.
            if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) return;
            MinecraftServer server = player.level().getServer();
            int modus = modus(server);
            if (modus == 2) return;
            // Runs for every mode other than 2, unknown values included, and before the debt or
            // reset; values other than 1 and 3 get only this state reset.
            gesund(player, true);
            if (modus == 1) {
                neueSchuld(server, player);
            } else if (modus == 3) {
                neuerCharakter(server, player);
            }
        } catch (RuntimeException | ReflectiveOperationException | LinkageError gehindert) {
            // LinkageError is caught too, so a missing or mismatched class from the survival or
            // settings code only logs a warning instead of breaking the respawn.
            LOGGER.warn("B7_TODESMALUS nicht angewendet", gehindert);
        }
    }

    /** Setzt den Ueberlebenszustand zurueck; mit {@code hoch} auf volle Hydration und Saettigung. */
    private static void gesund(ServerPlayer player, boolean hoch) {
        var art = ModAttachments.SURVIVAL_STATE.get();
        // Players without the survival attachment are left untouched.
        if (!Zusatz.hasData(player, art)) return;
        SurvivalState tand = Zusatz.getData(player, art);
        // nachRespawn always passes true; with false the current hydration and fullness would be
        // kept.
        float hydration = hoch ? tand.maxHydration() : tand.hydration();
        float fullness = hoch ? tand.maxFullness() : tand.fullness();
        // Stamina is refilled to its maximum, body temperature and smell are reset to their
        // defaults, two float fields and an int are zeroed, and the list is emptied; schema
        // version, maxima and heal values are kept.
        Zusatz.setData(player, art, new SurvivalState(tand.schemaVersion(), hydration, tand.maxHydration(),
                SurvivalState.DEFAULT.bodyTemperature(), tand.environmentTemperature(), 0.0F, tand.maxStamina(),
                tand.maxStamina(), fullness, tand.maxFullness(), tand.healReserve(), tand.healPerSecond(),
                0.0F, SurvivalState.DEFAULT.smell(), 0, List.of(), SurvivalState.DEFAULT.injury()));
    }

    private static void neueSchuld(MinecraftServer server, ServerPlayer player) {
        CharacterProgressionStorage storage = CharacterProgressionOwner.existing(player);
        // Without stored progression or tree data no debt is added.
        if (storage == null || storage.treeOwnerData().isEmpty()) return;
        int stufe = storage.treeOwnerData().orElseThrow().ledger().level();
        long kundgabe = LevelProgressionRules.xpForNextLevel(stufe);
        if (kundgabe <= 0L) return; // Keine Schwelle fuer diese Stufe.
        // The new debt is the old one plus a quarter of the threshold, capped at half of it.
        // Example: threshold 1000 and existing debt 400 give min(500, 400 + 250) = 500; with no
        // debt it is 250.
        long schuld = Math.min(kundgabe / 2L, schuld(server, player) + kundgabe / 4L);
        setze(server, player, schuld);
        player.sendSystemMessage(Component.translatable(TEXT + "debt", schuld));
        LOGGER.info("B7_TODESMALUS nur_ep: {} EP-Schuld {} (Stufe {})",
                player.getScoreboardName(), schuld, stufe);
    }

    private static void neuerCharakter(MinecraftServer server, ServerPlayer player) throws ReflectiveOperationException {
        // The debt is cleared first, so it is gone even when the reset below is skipped.
        setze(server, player, 0L);
        CharacterProgressionStorage storage = CharacterProgressionOwner.existing(player);
        // With no reflected commit or no existing tree, the player keeps the character and only a
        // warning is logged.
        if (COMMIT == null || storage == null || storage.treeOwnerData().isEmpty()) {
            LOGGER.warn("B7_TODESMALUS endgueltiger_tod: Charakter von {} nicht zurueckgesetzt (kein neuer Fertigkeitenstand)",
                    player.getScoreboardName());
            return;
        }
        int alteStufe = storage.treeOwnerData().orElseThrow().ledger().level();
        // The replacement character passes the same tree validation before it is committed.
        CharacterProgressionStorage frisch = TreeWriterPolicy.validatedTree(CharacterTreeOwnerData.newCharacter());
        // commit ist nicht oeffentlich und wird per Reflexion aufgerufen.
        COMMIT.invoke(null, player, storage, frisch);
        // After the commit the attribute modifiers are reapplied and the client is synced, so both
        // reflect the fresh character.
        ProgressionService.applyAllAttributeModifiers(player);
        CharacterProgressionOwner.syncExisting(player);
        player.sendSystemMessage(Component.translatable(TEXT + "reset"));
        LOGGER.info("B7_TODESMALUS endgueltiger_tod: {} beginnt neu (vorher Stufe {})",
                player.getScoreboardName(), alteStufe);
    }
}
