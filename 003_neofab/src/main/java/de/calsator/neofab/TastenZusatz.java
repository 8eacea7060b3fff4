/*
 * Keeps extra key-binding data that plain KeyMapping lacks: a modifier key, a conflict context and
 * a default modifier, held in weak, synchronized maps so entries vanish with their mapping.
 * Registration goes through merken, and setters store only non-default values, so the getters fall
 * back to NONE and UNIVERSAL. Saving appends the modifier to the key text with speicherText.
 * Loading must call lesenText and then nachSetzen on the same thread, because the parsed modifier
 * passes between them through a thread-local. passt, aktiv and gleich then answer press and
 * conflict questions from this data.
 */
package de.calsator.neofab;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.neoforge.client.settings.IKeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

public final class TastenZusatz {
    /**
     * Current modifier per mapping; only non-NONE values are stored.
     */
    private static final Map<KeyMapping, KeyModifier> MOD = Collections.synchronizedMap(new WeakHashMap<KeyMapping, KeyModifier>());
    /**
     * Conflict context per mapping; UNIVERSAL is never stored.
     */
    private static final Map<KeyMapping, IKeyConflictContext> KONTEXT = Collections.synchronizedMap(new WeakHashMap<KeyMapping, IKeyConflictContext>());
    /**
     * Default modifier per mapping, written only by merken and never cleared.
     */
    private static final Map<KeyMapping, KeyModifier> STANDARD = Collections.synchronizedMap(new WeakHashMap<KeyMapping, KeyModifier>());
    /**
     * Marker put into GELESEN when the loaded text had no modifier part, so nachSetzen can tell
     * that case from having nothing read at all.
     */
    private static final Object OHNE_TEIL = new Object();
    private static final ThreadLocal<Object> GELESEN = new ThreadLocal<Object>();

    private TastenZusatz() {
    }

    /**
     * STANDARD is filled first, then the current values are set, and the same mapping is returned
     * so the call can wrap a constructor.
     */
    public static KeyMapping merken(KeyMapping taste, Object kontextWert, Object modifikatorWert) {
        if (modifikatorWert instanceof KeyModifier mod && mod != KeyModifier.NONE) {
            TastenZusatz.STANDARD.put(taste, mod);
        }
        TastenZusatz.kontextSetzen(taste, kontextWert);
        TastenZusatz.modifikatorSetzen(taste, modifikatorWert);
        return taste;
    }

    /**
     * Non-KeyMapping targets are ignored; a UNIVERSAL or non-context value removes the entry, so
     * the map only holds non-default contexts and bekannt stays meaningful.
     */
    public static void kontextSetzen(Object ziel, Object wert) {
        if (!(ziel instanceof KeyMapping taste)) return;

        if (wert instanceof IKeyConflictContext kon && kon != KeyConflictContext.UNIVERSAL) {
            TastenZusatz.KONTEXT.put(taste, kon);
        } else {
            TastenZusatz.KONTEXT.remove(taste);
        }
    }

    public static void modifikatorSetzen(Object ziel, Object wert) {
        if (!(ziel instanceof KeyMapping taste)) return;

        if (wert instanceof KeyModifier mod && mod != KeyModifier.NONE) {
            TastenZusatz.MOD.put(taste, mod);
        } else {
            TastenZusatz.MOD.remove(taste);
        }
    }

    public static KeyModifier modifikator(Object taste) {
        KeyModifier mod = TastenZusatz.MOD.get(taste);
        return mod == null ? KeyModifier.NONE : mod;
    }

    public static IKeyConflictContext kontext(Object taste) {
        IKeyConflictContext kon = TastenZusatz.KONTEXT.get(taste);
        return kon == null ? KeyConflictContext.UNIVERSAL : kon;
    }

    /**
     * True only when a non-default modifier or context is stored; STANDARD alone does not count.
     */
    private static boolean bekannt(Object taste) {
        return TastenZusatz.MOD.containsKey(taste) || TastenZusatz.KONTEXT.containsKey(taste);
    }

    public static KeyModifier standardModifikator(Object taste) {
        KeyModifier mod = TastenZusatz.STANDARD.get(taste);
        return mod == null ? KeyModifier.NONE : mod;
    }

    /**
     * Example: "key.keyboard.k" with SHIFT gives "key.keyboard.k:SHIFT". A mapping with no
     * modifier but a non-NONE default gets ":NONE", so a cleared modifier is not replaced by the
     * default on the next load.
     */
    public static String speicherText(KeyMapping taste, String text) {
        KeyModifier mod = TastenZusatz.modifikator(taste);
        if (mod != KeyModifier.NONE) return text + ":" + mod.name();

        return TastenZusatz.standardModifikator(taste) != KeyModifier.NONE ? text + ":NONE" : text;
    }

    /**
     * Splits at the first colon and keeps only the key part, so "key.keyboard.k:SHIFT" returns
     * "key.keyboard.k" and stashes the parsed modifier for nachSetzen.
     */
    public static String lesenText(String text) {
        int doppelpunkt = text == null ? -1 : text.indexOf(':');
        if (doppelpunkt < 0) {
            TastenZusatz.GELESEN.set(TastenZusatz.OHNE_TEIL);
            return text;
        }

        TastenZusatz.GELESEN.set(KeyModifier.valueFromString(text.substring(doppelpunkt + 1)));
        return text.substring(0, doppelpunkt);
    }

    public static void nachSetzen(KeyMapping taste, InputConstants.Key schluessel) {
        Object gelesen = TastenZusatz.GELESEN.get();
        // The value is cleared right away, so each read result is used at most once.
        TastenZusatz.GELESEN.remove();

        if (gelesen instanceof KeyModifier mod) {
            TastenZusatz.modifikatorSetzen(taste, mod);
        } else if (gelesen == TastenZusatz.OHNE_TEIL) {
            KeyModifier standard = TastenZusatz.standardModifikator(taste);
            TastenZusatz.modifikatorSetzen(taste, standard != KeyModifier.NONE && schluessel != null && schluessel.equals(taste.getDefaultKey()) ? standard : KeyModifier.NONE);
        }
    }

    /**
     * Like aktiv, but also requires the given key to be the mapping's bound key; a null key never
     * matches.
     */
    public static boolean passt(KeyMapping taste, InputConstants.Key schluessel) {
        if (schluessel == null || !schluessel.equals(KeyMappingHelper.getBoundKeyOf(taste))) return false;

        IKeyConflictContext kon = TastenZusatz.kontext(taste);
        return kon.isActive() && TastenZusatz.modifikator(taste).isActive(kon);
    }

    public static boolean aktiv(KeyMapping taste) {
        IKeyConflictContext kon = TastenZusatz.kontext(taste);
        return kon.isActive() && TastenZusatz.modifikator(taste).isActive(kon);
    }

    /**
     * Returns null when neither mapping has stored data, so the caller keeps its own comparison.
     * Contexts that conflict in neither direction never clash. A modifier equal to the other's key
     * clashes. Different keys do not clash. On the same key, equal modifiers clash, and in an
     * in-game context a mapping without a modifier clashes with one that has a modifier.
     */
    public static Boolean gleich(KeyMapping taste, KeyMapping andere) {
        if (andere == null || (!TastenZusatz.bekannt(taste) && !TastenZusatz.bekannt(andere))) return null;

        IKeyConflictContext kon = TastenZusatz.kontext(taste);
        IKeyConflictContext konAndere = TastenZusatz.kontext(andere);

        if (!kon.conflicts(konAndere) && !konAndere.conflicts(kon)) return false;

        KeyModifier mod = TastenZusatz.modifikator(taste);
        KeyModifier modAndere = TastenZusatz.modifikator(andere);
        InputConstants.Key schluessel = KeyMappingHelper.getBoundKeyOf(taste);
        InputConstants.Key schluesselAndere = KeyMappingHelper.getBoundKeyOf(andere);

        if (mod.matches(schluesselAndere) || modAndere.matches(schluessel)) return true;

        if (!schluessel.equals(schluesselAndere)) return false;

        return mod == modAndere ||
            kon.conflicts(KeyConflictContext.IN_GAME) && (mod == KeyModifier.NONE || modAndere == KeyModifier.NONE);
    }
}
