/*
 * Raw input on the client: mouse buttons and keys as GLFW reports them, and the interaction
 * keys (attack, use, pick) that MinecraftMixin posts before the game acts on them. A cancelled
 * InteractionKeyMappingTriggered stops the action, and swings the hand when asked to.
 */
package de.calsator.neofab.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    /** A mouse button changed: its button, GLFW action and modifiers. */
    public abstract static class MouseButton extends InputEvent {
        private final MouseButtonInfo info;
        private final int action;

        protected MouseButton(MouseButtonInfo info, int action) {
            this.info = info;
            this.action = action;
        }

        public MouseButtonInfo getMouseButtonInfo() {
            return info;
        }

        public int getButton() {
            return info.button();
        }

        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return info.modifiers();
        }

        /** Before the game handles the button; cancelling keeps it from the game. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(MouseButtonInfo info, int action) {
                super(info, action);
            }
        }

        public static class Post extends MouseButton {
            public Post(MouseButtonInfo info, int action) {
                super(info, action);
            }
        }
    }

    /** A key changed: its GLFW key, scan code, action and modifiers. */
    public static class Key extends InputEvent {
        private final KeyEvent keyEvent;
        private final int action;

        public Key(KeyEvent keyEvent, int action) {
            this.keyEvent = keyEvent;
            this.action = action;
        }

        public KeyEvent getKeyEvent() {
            return keyEvent;
        }

        public int getKey() {
            return keyEvent.key();
        }

        public int getScanCode() {
            return keyEvent.scancode();
        }

        public int getModifiers() {
            return keyEvent.modifiers();
        }

        public int getAction() {
            return action;
        }
    }

    /**
     * An interaction key is about to act: kind 0 attack, 1 use item, 2 pick block. The hand swings
     * by default when the event is cancelled.
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public boolean isAttack() {
            return button == 0;
        }

        public boolean isUseItem() {
            return button == 1;
        }

        public boolean isPickBlock() {
            return button == 2;
        }

        public KeyMapping getKeyMapping() {
            return keyMapping;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }
    }
}
