// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {

    // The first-person arm and item submission that b7_survival's heavy attack mixin shadows.
    private void submitArmWithItem(AbstractClientPlayer player, float snappingPartialTick, float xRot, InteractionHand hand,
                                   float invertedYRot, ItemStack item, float attack, PoseStack poseStack,
                                   SubmitNodeCollector submitNodeCollector, int lightCoords) {
    }
}
