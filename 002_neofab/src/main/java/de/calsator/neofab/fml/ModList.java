package de.calsator.neofab.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/** Die von NeoFab geladenen Mods; andere Mods kennt Fabric. */
public final class ModList {
    private static final ModList INSTANZ = new ModList();
    /** Die Mod, die NeoFab gerade konstruiert; sonst {@code null}. */
    private static volatile String aktiv;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANZ;
    }

    /** Ob eine Mod geladen ist: von NeoFab oder von Fabric. */
    public boolean isLoaded(String modId) {
        return mods.containsKey(modId) || FabricLoader.getInstance().isModLoaded(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<ModContainer> getMods() {
        return Collections.unmodifiableList(new ArrayList<>(mods.values()));
    }

    public int size() {
        return mods.size();
    }

    /** Gibt den Container zur Kennung; beim ersten Mal legt {@code neu} ihn an. */
    public ModContainer container(String modId, java.util.function.Function<String, ModContainer> neu) {
        return mods.computeIfAbsent(modId, neu);
    }

    public static String aktiveModId() {
        return aktiv != null ? aktiv : "b7_neofab";
    }

    public static void setAktiveModId(String modId) {
        aktiv = modId;
    }
}
