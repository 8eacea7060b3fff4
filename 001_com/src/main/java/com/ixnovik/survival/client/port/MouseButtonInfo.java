/*
 * Button number and modifier bits of a click, with input() returning the button.
 */
package com.ixnovik.survival.client.port;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {

    @Override
    public int input() {
        return button;
    }
}
