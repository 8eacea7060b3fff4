/*
 * Immutable key input carrying key, scancode and modifier bits, whose input() is the key code.
 */
package com.ixnovik.survival.client.port;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {

    @Override
    public int input() {
        return key;
    }
}
