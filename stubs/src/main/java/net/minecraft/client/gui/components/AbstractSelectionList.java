// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget
        implements ContainerEventHandler {
    private final List<E> children = new ArrayList<>();
    private @Nullable E selected;
    private @Nullable GuiEventListener focused;
    protected final int defaultEntryHeight;

    public AbstractSelectionList(int width, int height, int y, int entryHeight) {
        super(0, y, width, height, Component.empty());
        this.defaultEntryHeight = entryHeight;
    }

    @Override
    public List<E> children() {
        return children;
    }

    public @Nullable E getSelected() {
        return selected;
    }

    public Optional<E> getSelectedOpt() {
        return Optional.ofNullable(selected);
    }

    @Override
    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        this.focused = focused;
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        setSize(width, height);
        setPosition(x, y);
        refreshScrollAmount();
    }

    /**
     * Empty in this stub; Minecraft's list re-clamps its scroll amount to the new content size
     * here.
     */
    public void refreshScrollAmount() {
    }

    /** The width of a row's content. */
    public int getRowWidth() {
        return 220;
    }

    public int scrollbarWidth() {
        return 6;
    }

    public int getLeft() {
        return getX();
    }

    public int getTop() {
        return getY();
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private boolean focused;

        public int getContentWidth() {
            return 0;
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
