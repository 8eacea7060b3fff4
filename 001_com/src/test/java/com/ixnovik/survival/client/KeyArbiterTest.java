package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A press that reaches both the skills key and the social key bound to the same key goes to skills only. */
class KeyArbiterTest {
    @Test
    void socialKeyGivesWayToTheSkillsKey() {
        var client = ClientStart.client();
        client.setScreen(null);
        var skills = new KeyMapping(KeyArbiter.SKILLS_OWNER_KEY, GLFW.GLFW_KEY_P, KeyMapping.Category.MISC);
        var social = client.options.keySocialInteractions;
        social.setKey(skills.getKey());
        // The tick lets the arbiter follow both keys; the keyboard handler gives the press to every mapping of the key.
        client.tick();
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_P, 0, 0));

        assertFalse(social.isDown());
        assertFalse(social.consumeClick());
        assertTrue(skills.consumeClick());
    }
}
