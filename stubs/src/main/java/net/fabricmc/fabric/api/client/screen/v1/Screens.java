// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Access to a screen's parts. */
public final class Screens {
    private Screens() {
    }

    /** The screen's widgets; adding and removing goes through the screen's own (protected) methods. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            private List<AbstractWidget> current() {
                return screen.children().stream().filter(AbstractWidget.class::isInstance)
                        .map(AbstractWidget.class::cast).toList();
            }

            @Override
            public AbstractWidget get(int index) {
                return current().get(index);
            }

            @Override
            public int size() {
                return current().size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                // The index is ignored and the widget goes wherever addRenderableWidget puts it,
                // unlike Fabric API, whose list inserts the widget at the given index.
                call(screen, "addRenderableWidget", widget);
            }

            @Override
            public boolean remove(Object widget) {
                if (!(widget instanceof GuiEventListener listener) || !screen.children().contains(listener)) return false;
                call(screen, "removeWidget", listener);
                return true;
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = get(index);
                remove(widget);
                return widget;
            }
        };
    }

    private static void call(Screen screen, String name, GuiEventListener widget) {
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    try {
                        m.setAccessible(true);
                        m.invoke(screen, widget);
                        return;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
