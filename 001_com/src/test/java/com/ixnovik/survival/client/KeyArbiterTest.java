package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.common.NeoForge;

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
        // The tick lets the arbiter follow both keys; then the game dispatches the press to every mapping of the key.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        KeyMapping.click(skills.getKey());
        social.setDown(true);

        NeoForge.EVENT_BUS.post(new InputEvent.Key(new KeyEvent(GLFW.GLFW_KEY_P, 0, 0), GLFW.GLFW_PRESS));

        assertFalse(social.isDown());
        assertFalse(social.consumeClick());
        assertTrue(skills.consumeClick());
    }
}
