/*
 * The survival branch attribute of the skill tree raises maximum health by one point and maximum
 * stamina (reported to b7_survival through the vitals snapshot) by five points per rank. The health
 * modifier is transient and refreshed every tick from the tree; without a tree it is removed.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CharacterHealthEffects {
    static final Identifier HEALTH = PathweaverProgression.id("character/survival_health");
    static final String NODE = "survival_attribute";
    static final float BASE_STAMINA = 100.0F;

    private CharacterHealthEffects() {}

    static float maxStamina(int survivalRank) {
        return BASE_STAMINA + 5.0F * Math.max(0, survivalRank);
    }

    public static void refresh(ServerPlayer player) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) return;
        double amount = CharacterProgressionOwner.treeView(player).map(tree -> (double) tree.rank(NODE)).orElse(0.0D);
        AttributeModifier current = health.getModifier(HEALTH);
        if (amount == 0.0D) {
            if (current != null) health.removeModifier(HEALTH);
        } else if (current == null || Double.compare(current.amount(), amount) != 0) {
            health.removeModifier(HEALTH);
            health.addTransientModifier(new AttributeModifier(HEALTH, amount, AttributeModifier.Operation.ADD_VALUE));
        }
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }
}
