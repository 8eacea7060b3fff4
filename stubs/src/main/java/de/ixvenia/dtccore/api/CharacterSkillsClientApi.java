// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;

/** The character skills screen as other mods reach it: the owning mod registers how to open and recognise it. */
public final class CharacterSkillsClientApi {
    private static Runnable opener;
    private static Predicate<Screen> recogniser;

    private CharacterSkillsClientApi() {
    }

    public static synchronized void register(Runnable open, Predicate<Screen> isSkillsScreen) {
        opener = open;
        recogniser = isSkillsScreen;
    }

    /** Opens the registered skills screen; does nothing with none registered. */
    public static void open() {
        Runnable open = opener;
        if (open != null) open.run();
    }

    public static boolean isSkillsScreen(Screen screen) {
        Predicate<Screen> test = recogniser;
        return test != null && screen != null && test.test(screen);
    }
}
