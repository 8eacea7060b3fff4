/*
 * Turns water quest data into what the incident drawer shows, without any screen code. rows lists
 * open incidents before the history. steps derives a checklist from stage, fault, parts and done,
 * and goal picks the checklist's first unfinished step. details assembles the status, location,
 * diagnosis, goal, checklist and closing lines, each tagged with a Tone. Every list returned is
 * unmodifiable.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.water.WaterIncidentLink;
import com.ixnovik.survival.water.WaterQuestData;
import com.ixnovik.survival.water.WaterQuestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Pure presentation decisions for the B7 incident drawer, kept out of {@code Screen}. */
final class WaterQuestView {
    /**
     * The colour role a line asks for. details uses GOOD for finished items, ACCENT for the open
     * status, diagnosis and goal, MUTED for hints, and TEXT otherwise.
     */
    enum Tone {
        TEXT,
        MUTED,
        GOOD,
        ACCENT,
        BAD
    }

    /**
     * A checklist entry: a translation key and whether the step is finished.
     */
    record Step(String key, boolean done) {}

    /**
     * step marks a checklist entry, done holds its state, and goal flags the current goal; plain
     * text lines have all three false.
     */
    record Line(Component text, Tone tone, boolean step, boolean done, boolean goal) {
        static Line text(Component text, Tone tone) {
            return new Line(text, tone, false, false, false);
        }
    }

    private WaterQuestView() {}

    static List<WaterQuestData.Quest> rows(WaterQuestData data) {
        List<WaterQuestData.Quest> result = new ArrayList<>(data.open());
        result.addAll(data.history());
        return List.copyOf(result);
    }

    static Component title(WaterQuestData.Quest incident) {
        return WaterQuestService.title(incident.facility());
    }

    /** The fault of an incident is known once it has been diagnosed. */
    static boolean known(WaterQuestData.Quest incident) {
        return !incident.fault().isEmpty();
    }

    static List<Step> steps(WaterQuestData.Quest incident) {
        // Stage "broken" means the incident is not yet diagnosed, so the visit and find steps stay
        // open. Stage "repaired", or a finished incident, completes the parts and fix steps.
        boolean noDiagnosis = incident.stage().equals("broken");
        boolean canRestart = incident.stage().equals("repaired") || incident.done();
        List<Step> result = new ArrayList<>();
        result.add(new Step("quest.b7_survival.water.step.go." + incident.facility(), !noDiagnosis));
        result.add(new Step("quest.b7_survival.water.step.find", !noDiagnosis));
        // The parts step appears only when the fault is known and the incident needs parts.
        if (known(incident) && !incident.parts().isEmpty()) {
            result.add(new Step("quest.b7_survival.water.step.parts", canRestart));
        }
        // The fix key follows the diagnosis: an unknown fault gives step.fix, a known fault
        // without parts gives step.fix_on_site, and a known fault with parts gives step.fix_parts.
        result.add(new Step(
                !known(incident)
                        ? "quest.b7_survival.water.step.fix"
                        : incident.parts().isEmpty()
                                ? "quest.b7_survival.water.step.fix_on_site"
                                : "quest.b7_survival.water.step.fix_parts",
                canRestart));
        result.add(new Step("quest.b7_survival.water.step.restart", incident.done()));
        result.add(new Step("quest.b7_survival.water.step.restored", incident.done()));
        return List.copyOf(result);
    }

    static @Nullable Step goal(WaterQuestData.Quest incident) {
        // For example, an open incident at stage "inspected" with a known fault and parts has go
        // and find done, so its goal is the parts step. A done incident has every step done and
        // gets null.
        return steps(incident).stream().filter(step -> !step.done()).findFirst().orElse(null);
    }

    static Component region(WaterQuestData.Quest incident) {
        String id = incident.regionId();
        // The part after the last slash, lower-cased, forms the key and is also the shown text
        // when no translation exists; an id without a slash is used whole. An id ending in /North
        // looks up region.north.
        String path = id.substring(id.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return Component.translatableWithFallback("quest.b7_survival.water.region." + path, path);
    }

    static Component facility(WaterQuestData.Quest incident) {
        return Component.translatable("quest.b7_survival.water.facility." + incident.facility());
    }

    /** The drawer lines of one incident, with its parts named by {@link WaterQuestService}. */
    static List<Line> details(WaterQuestData.Quest incident, double distance) {
        return details(incident, distance, WaterQuestService::partsText);
    }

    static List<Line> details(
            WaterQuestData.Quest incident,
            double distance,
            Function<List<WaterIncidentLink.Part>, Component> parts) {
        List<Line> result = new ArrayList<>();
        result.add(Line.text(
                Component.translatable(
                        incident.done()
                                ? "quest.b7_survival.water.status.done"
                                : "quest.b7_survival.water.status.open"),
                incident.done() ? Tone.GOOD : Tone.ACCENT));
        result.add(Line.text(
                Component.translatable("quest.b7_survival.water.observed." + incident.observed()), Tone.TEXT));
        result.add(Line.text(
                Component.translatable("quest.b7_survival.water.region", region(incident)), Tone.TEXT));
        // The distance is shown only for an open incident with a known distance.
        result.add(Line.text(
                !incident.done() && distance >= 0
                        ? Component.translatable(
                                "quest.b7_survival.water.facility_distance",
                                facility(incident),
                                Math.round(distance),
                                incident.gateX(),
                                incident.gateZ())
                        : Component.translatable(
                                "quest.b7_survival.water.facility_at",
                                facility(incident),
                                incident.gateX(),
                                incident.gateZ()),
                Tone.TEXT));
        // The radar line appears only while the incident is open, matching the marker list, which
        // reads only open, tracked quests.
        if (!incident.done()) {
            result.add(Line.text(
                    Component.translatable(
                            incident.tracked()
                                    ? "quest.b7_survival.water.radar.shown"
                                    : "quest.b7_survival.water.radar.hidden"),
                    Tone.MUTED));
        }

        // With a known fault, the diagnosis text is keyed by the fault id and is followed by
        // either the needed parts or a no-parts line.
        if (known(incident)) {
            result.add(Line.text(
                    Component.translatable(
                            "quest.b7_survival.water.diagnosis",
                            Component.translatable(
                                    "message.b7_survival." + "water_fault." + incident.fault() + ".diagnosis")),
                    Tone.ACCENT));
            result.add(Line.text(
                    incident.parts().isEmpty()
                            ? Component.translatable("message.b7_survival.water_quest.no_parts")
                            : Component.translatable(
                                    "message.b7_survival.water_quest.needs", parts.apply(incident.partList())),
                    Tone.TEXT));
            // The parts hint is shown only at stage "inspected", and only when parts are still
            // needed.
            if (!incident.parts().isEmpty()
                    && incident.stage().equals("inspected")) {
                result.add(Line.text(Component.translatable("quest.b7_survival.water.parts_hint"), Tone.MUTED));
            }
        } else if (!incident.done()) {
            result.add(Line.text(Component.translatable("quest.b7_survival.water.diagnosis_unknown"), Tone.MUTED));
        }

        // The goal is computed once and matched against each recomputed step by record equality,
        // which compares both key and done.
        Step goal = goal(incident);
        if (goal != null) {
            result.add(Line.text(Component.translatable("quest.b7_survival.water.goal", Component.translatable(goal.key())), Tone.ACCENT));
        }
        for (Step step : steps(incident)) {
            result.add(new Line(
                    Component.translatable(step.key()),
                    step.done() ? Tone.GOOD : Tone.TEXT,
                    true,
                    step.done(),
                    step.equals(goal)));
        }
        // A done incident ends with its facility's restored line, plus a note for the treatment
        // plant; an open one ends with the persists hint.
        if (incident.done()) {
            result.add(Line.text(
                    Component.translatable("quest.b7_survival.water.restored." + incident.facility()), Tone.GOOD));
            if (incident.facility().equals("treatment_plant")) {
                result.add(Line.text(Component.translatable("quest.b7_survival.water.old_water_note"), Tone.MUTED));
            }
        } else {
            result.add(Line.text(Component.translatable("quest.b7_survival.water.persists"), Tone.MUTED));
        }
        return List.copyOf(result);
    }
}
