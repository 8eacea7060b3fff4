/*
 * Two single-method interfaces for reading attached state from vanilla objects, a tab list and a
 * level summary, obtained by casting the object and calling the prefixed method.
 */
package com.ixnovik.survival.client.port;

import java.util.List;

import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * Lesesichten, die Mixins an Vanilla-Klassen anhaengen.
 */
public final class MixinViews {

    private MixinViews() {}

    public interface Tabs {
        List<Tab> dtcSurvival$tabs();
    }

    public interface WorldEntry {
        LevelSummary dtcSurvival$summary();
    }
}
