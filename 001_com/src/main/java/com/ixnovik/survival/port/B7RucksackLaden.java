/*
 * Prepares loaded player NBT. When the tag has no "neoforge:attachments" entry but its ForgeCaps
 * compound holds a "b7_survival:attachments" compound, a new player tag is built with that
 * compound placed under "neoforge:attachments". On the way, freigabe tries to replace a lock
 * wrapper around the backpack contents with the contents it protects. auspacken unwraps nested
 * lock records recursively, and echt decides whether an unwrapped record is real backpack data for
 * this player.
 */
package com.ixnovik.survival.port;

import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class B7RucksackLaden {
    private static final Logger LOG = LoggerFactory.getLogger("b7_survival");
    /**
     * RUCKSACK is the attachment key of the backpack data; SPERRE marks a compound that wraps that
     * data in a lock instead of holding it directly.
     */
    private static final String RUCKSACK = "b7_survival:backpack_contents";
    private static final String SPERRE = "_dtc_backpack_lock";

    private B7RucksackLaden() {}

    // NBT type ids: 3 = int, 4 = long, 8 = string, 9 = list, 10 = compound
    public static ValueInput anhaenge(ValueInput original) {
        // Returns the original input unchanged when it or its tag is null, when the attachments
        // key already exists, or when either compound is missing.
        CompoundTag player = original == null ? null : original.tag();
        if (player == null || player.m_128441_("neoforge:attachments")
                || !player.m_128425_("ForgeCaps", 10)) {
            return original;
        }
        CompoundTag caps = player.m_128469_("ForgeCaps");
        if (!caps.m_128425_("b7_survival:attachments", 10)) return original;
        CompoundTag aufbereitet = new CompoundTag();
        // Copies every top-level entry into a fresh compound so the original tag is not modified,
        // then adds the attachments entry.
        for (String schluessel : player.m_128431_()) aufbereitet.m_128365_(schluessel, player.m_128423_(schluessel));
        aufbereitet.m_128365_("neoforge:attachments",
                freigabe(player, caps.m_128469_("b7_survival:attachments")));
        return ValueInput.of(aufbereitet, original.lookup());
    }

    /**
     * Returns the input compound whenever there is nothing to release: no backpack compound, a
     * failed m_128403_("UUID") check, no lock marker, or no usable unwrapped record. On success it
     * returns an m_6426_ copy of the input with the backpack replaced by a copy of the unwrapped
     * contents.
     */
    static CompoundTag freigabe(CompoundTag player, CompoundTag vanilla) {
        try {
            if (!vanilla.m_128425_(RUCKSACK, 10) || !player.m_128403_("UUID")) return vanilla;
            CompoundTag sperre = vanilla.m_128469_(RUCKSACK);
            if (!sperre.m_128441_(SPERRE)) return vanilla;
            String spielerId = player.m_128342_("UUID").toString();
            CompoundTag inhalt = auspacken(sperre, spielerId, 0);
            if (inhalt == null) return vanilla;
            CompoundTag befreit = vanilla.m_6426_();
            befreit.m_128365_(RUCKSACK, inhalt.m_6426_());
            LOG.info("B7 backpack: released an old 1.20.1 load lock for player {} (revision {}, contents kept)",
                    spielerId, inhalt.m_128454_("revision"));
            return befreit;
        } catch (RuntimeException e) {
            LOG.warn("B7 backpack: lock release skipped ({})", e.toString());
            return vanilla;
        }
    }

    /**
     * Returns the protected contents of a lock record, or null when they cannot be chosen without
     * doubt. Recursion into preserved records stops past depth 32, and every failure returns null.
     */
    private static CompoundTag auspacken(CompoundTag data, String spielerId, int tiefe) {
        if (tiefe > 32) return null;
        if (!data.m_128441_(SPERRE)) return echt(data, spielerId) ? data : null;

        String grund = data.m_128461_("reason");
        // Rejects the record when the recovery hold flag is set, or when the reason is neither of
        // the two accepted values.
        if (data.m_128471_("_dtc_recovery_hold")
                || !"absent_over_existing".equals(grund) && !"clone_unconfirmed".equals(grund)) return null;
        if (!data.m_128425_("preserved", 10)) return null;
        CompoundTag erhalten = data.m_128469_("preserved");
        // A preserved record that carries a "context" key is never unwrapped.
        if (erhalten.m_128441_("context")) return null;

        boolean beforeDa = erhalten.m_128441_("before");
        boolean plannedDa = erhalten.m_128441_("planned");
        CompoundTag before = beforeDa && erhalten.m_128425_("before", 10)
                ? auspacken(erhalten.m_128469_("before"), spielerId, tiefe + 1) : null;
        CompoundTag planned = plannedDa && erhalten.m_128425_("planned", 10)
                ? auspacken(erhalten.m_128469_("planned"), spielerId, tiefe + 1) : null;
        // A key that is present but is not a compound, or does not unwrap, fails the whole record,
        // even if the other side is usable.
        if ((beforeDa && before == null) || (plannedDa && planned == null)) return null;
        // With neither side present this returns null. Equal contents return before. Otherwise the
        // higher revision wins: before at 7 against planned at 9 gives planned. Equal revisions
        // with different contents are ambiguous and give null.
        if (before == null) return planned;
        if (planned == null || before.equals(planned)) return before;
        long revisionB = before.m_128454_("revision");
        long revisionGe = planned.m_128454_("revision");
        if (revisionB == revisionGe) return null;
        return revisionB > revisionGe ? before : planned;
    }

    private static boolean echt(CompoundTag data, String spielerId) {
        // Per the type ids noted above: schema must be an int equal to 1, owner a string equal to
        // this player's UUID text, revision a long, and items a list.
        return data.m_128435_("schema") == 3
                && data.m_128451_("schema") == 1
                && data.m_128435_("owner") == 8
                && spielerId.equals(data.m_128461_("owner"))
                && data.m_128435_("revision") == 4
                && data.m_128435_("items") == 9;
    }
}
