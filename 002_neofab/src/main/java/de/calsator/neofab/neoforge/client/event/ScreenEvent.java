/*
 * Events around one screen: its initialisation, rendering, keyboard and mouse input, opening and
 * closing. NeoFabKlient posts them from Fabric's screen callbacks (GuiMixin posts Opening). Each
 * carries the screen it concerns; the Pre input events are cancellable, and a cancelled one
 * keeps the input from the screen.
 */
package de.calsator.neofab.neoforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Root of the screen event tree: the nested abstract classes only group shared data, and listeners
 * subscribe to a concrete leaf. KeyPressed, MouseButtonPressed, Init and Render have Pre and Post;
 * KeyReleased, CharacterTyped, MouseButtonReleased and MouseScrolled have only a cancellable Pre;
 * Opening and Closing stand alone.
 */
public abstract class ScreenEvent extends Event {
    /**
     * The screen the event concerns; for Opening it is the proposed new screen, fixed at
     * construction.
     */
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Around a screen's init. The listener list is the snapshot the poster took; adding and
     * removing goes through the poster's callbacks, so the widget really joins or leaves the
     * screen.
     */
    public abstract static class Init extends ScreenEvent {
        /**
         * Not copied on construction; the getter returns this same list object each time.
         */
        private final List<GuiEventListener> listeners;
        /**
         * Supplied by the poster; this class never calls it outside addListener.
         */
        private final Consumer<GuiEventListener> add;
        private final Consumer<GuiEventListener> remove;

        protected Init(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
            super(screen);
            this.listeners = listeners;
            this.add = add;
            this.remove = remove;
        }

        public List<GuiEventListener> getListenersList() {
            return listeners;
        }

        /**
         * Only calls the poster's add callback; this event's list is not touched, so
         * getListenersList shows the widget only if the poster's list changes too.
         */
        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        /**
         * Same for removal: the callback does the work and the list held here is left as it was.
         */
        public void removeListener(GuiEventListener listener) {
            remove.accept(listener);
        }

        /**
         * Cancellable; both phases receive the same callbacks, so widgets can be added or removed
         * in Pre as well as in Post.
         */
        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
                super(screen, listeners, add, remove);
            }
        }

        /**
         * Not cancellable, but it can still add and remove widgets through the callbacks.
         */
        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
                super(screen, listeners, add, remove);
            }
        }
    }

    /** One frame of a screen: graphics, mouse position and partial tick. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor guiGraphics;
        /**
         * Mouse position as ints here, while the button and scroll events below carry doubles.
         */
        private final int mouseX;
        private final int mouseY;
        /**
         * A float partial tick, where the HUD events hand over a DeltaTracker.
         */
        private final float partialTick;

        protected Render(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public GuiGraphicsExtractor getGuiGraphics() {
            return guiGraphics;
        }

        public int getMouseX() {
            return mouseX;
        }

        public int getMouseY() {
            return mouseY;
        }

        public float getPartialTick() {
            return partialTick;
        }

        /**
         * The only cancellable Render event; Post, Background and Foreground just notify.
         */
        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }

        /**
         * Comes after the screen has drawn, so drawing here lands on top.
         */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }

        /** After the screen's background. */
        public static class Background extends Render {
            /**
             * Not cancellable; it only marks the point after the background.
             */
            public Background(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }

        /** After a container screen's foreground (labels), before its tooltip. */
        public static class Foreground extends Render {
            public Foreground(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** A key on the screen; the key event carries key, scan code and modifiers. */
    public abstract static class KeyInput extends ScreenEvent {
        /**
         * Held as the game's KeyEvent rather than split into ints.
         */
        private final KeyEvent keyEvent;

        protected KeyInput(Screen screen, KeyEvent keyEvent) {
            super(screen);
            this.keyEvent = keyEvent;
        }

        /**
         * Shared by KeyPressed and KeyReleased; listeners read the key data from this one object.
         */
        public KeyEvent getKeyEvent() {
            return keyEvent;
        }
    }

    /**
     * Presses have both phases, while KeyReleased below has only a cancellable Pre.
     */
    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen screen, KeyEvent keyEvent) {
            super(screen, keyEvent);
        }

        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, KeyEvent keyEvent) {
                super(screen, keyEvent);
            }
        }

        /**
         * Same key event as Pre, without cancellation.
         */
        public static class Post extends KeyPressed {
            public Post(Screen screen, KeyEvent keyEvent) {
                super(screen, keyEvent);
            }
        }
    }

    public abstract static class KeyReleased extends KeyInput {
        protected KeyReleased(Screen screen, KeyEvent keyEvent) {
            super(screen, keyEvent);
        }

        public static class Pre extends KeyReleased implements ICancellableEvent {
            public Pre(Screen screen, KeyEvent keyEvent) {
                super(screen, keyEvent);
            }
        }
    }

    /**
     * Keeps the typed character as the game's CharacterEvent rather than a char, so listeners read
     * it from that object.
     */
    public abstract static class CharacterTyped extends ScreenEvent {
        private final CharacterEvent characterEvent;

        protected CharacterTyped(Screen screen, CharacterEvent characterEvent) {
            super(screen);
            this.characterEvent = characterEvent;
        }

        public CharacterEvent getCharacterEvent() {
            return characterEvent;
        }

        /**
         * The only phase: typing has no Post here.
         */
        public static class Pre extends CharacterTyped implements ICancellableEvent {
            public Pre(Screen screen, CharacterEvent characterEvent) {
                super(screen, characterEvent);
            }
        }
    }

    /** A mouse button on the screen, at the event's position. */
    public abstract static class MouseButtonInput extends ScreenEvent {
        /**
         * Wrapped event shared by presses and releases; the getters below read from it.
         */
        private final MouseButtonEvent mouseButtonEvent;

        protected MouseButtonInput(Screen screen, MouseButtonEvent mouseButtonEvent) {
            super(screen);
            this.mouseButtonEvent = mouseButtonEvent;
        }

        public MouseButtonEvent getMouseButtonEvent() {
            return mouseButtonEvent;
        }

        /**
         * Position and button are read from the wrapped event on each call rather than stored, so
         * they always agree with getMouseButtonEvent.
         */
        public double getMouseX() {
            return mouseButtonEvent.x();
        }

        public double getMouseY() {
            return mouseButtonEvent.y();
        }

        public int getButton() {
            return mouseButtonEvent.button();
        }
    }

    public abstract static class MouseButtonPressed extends MouseButtonInput {
        /**
         * Only presses carry the double-click flag; releases do not.
         */
        private final boolean doubleClick;

        protected MouseButtonPressed(Screen screen, MouseButtonEvent mouseButtonEvent, boolean doubleClick) {
            super(screen, mouseButtonEvent);
            this.doubleClick = doubleClick;
        }

        /**
         * As passed by the poster; no click timing happens in this class.
         */
        public boolean isDoubleClick() {
            return doubleClick;
        }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent mouseButtonEvent, boolean doubleClick) {
                super(screen, mouseButtonEvent, doubleClick);
            }
        }

        public static class Post extends MouseButtonPressed {
            public Post(Screen screen, MouseButtonEvent mouseButtonEvent, boolean doubleClick) {
                super(screen, mouseButtonEvent, doubleClick);
            }
        }
    }

    /**
     * Releases have only a cancellable Pre.
     */
    public abstract static class MouseButtonReleased extends MouseButtonInput {
        protected MouseButtonReleased(Screen screen, MouseButtonEvent mouseButtonEvent) {
            super(screen, mouseButtonEvent);
        }

        public static class Pre extends MouseButtonReleased implements ICancellableEvent {
            public Pre(Screen screen, MouseButtonEvent mouseButtonEvent) {
                super(screen, mouseButtonEvent);
            }
        }
    }

    /**
     * Stores position and both scroll deltas as plain doubles instead of wrapping an input event
     * like the button classes do.
     */
    public abstract static class MouseScrolled extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        private final double scrollDeltaX;
        /**
         * Vertical scroll amount; horizontal scrolling comes separately through scrollDeltaX.
         */
        private final double scrollDeltaY;

        protected MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }

        public double getScrollDeltaX() {
            return scrollDeltaX;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }

        /**
         * Cancellable, and the only phase of scrolling.
         */
        public static class Pre extends MouseScrolled implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
                super(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY);
            }
        }
    }

    /**
     * Posted before a new screen opens. Cancelling keeps the current screen; setting another new
     * screen opens that one instead.
     */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        /**
         * The screen shown before the change; it stays fixed while newScreen can be replaced.
         */
        private final Screen currentScreen;
        private Screen newScreen;

        public Opening(Screen currentScreen, Screen newScreen) {
            // getScreen keeps returning this first proposal: with current A and proposed B, a
            // listener setting C leaves getScreen at B while getNewScreen returns C, so listeners
            // wanting the final choice read getNewScreen.
            super(newScreen);
            this.currentScreen = currentScreen;
            this.newScreen = newScreen;
        }

        /**
         * Set once at construction; no setter exists, so every listener sees the same current
         * screen.
         */
        public Screen getCurrentScreen() {
            return currentScreen;
        }

        /**
         * The screen to open now, reflecting any setNewScreen call made by an earlier listener.
         */
        public Screen getNewScreen() {
            return newScreen;
        }

        /**
         * Stores the value as given, null included, with no check here; a later listener sees it
         * through getNewScreen.
         */
        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }

    /** Posted when a screen is removed. */
    public static class Closing extends ScreenEvent {
        /**
         * Carries only the screen and is not cancellable, so a listener cannot keep the screen
         * open through it.
         */
        public Closing(Screen screen) {
            super(screen);
        }
    }
}
