// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.groundpackage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Extensions to b7_core's ground package pickup: each gets the remainder a pickup left behind. */
public final class GroundPackagePickupExtension {
    private static final List<Extension> EXTENSIONS = new ArrayList<>();

    private GroundPackagePickupExtension() {
    }

    @FunctionalInterface
    public interface Extension {
        void insertRemainder(ServerPlayer player, ItemEntity entity, ItemStack remainder);
    }

    public static synchronized void register(Extension extension) {
        EXTENSIONS.add(extension);
    }

    public static synchronized void remainder(ServerPlayer player, ItemEntity entity, ItemStack remainder) {
        for (Extension extension : EXTENSIONS) extension.insertRemainder(player, entity, remainder);
    }
}
