/*
 * Holds the fixed capability constants under the "neoforge" namespace, grouped in holder classes
 * that cannot be instantiated. Each constant is made in its holder's static initializer through
 * the interning factories, so other code creating the same identifier receives the same instance.
 */
package de.calsator.neofab.neoforge.capabilities;

import de.calsator.neofab.neoforge.fluids.capability.IFluidHandler;
import de.calsator.neofab.neoforge.transfer.ResourceHandler;
import de.calsator.neofab.neoforge.transfer.access.ItemAccess;
import de.calsator.neofab.neoforge.transfer.fluid.FluidResource;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/** Die Fähigkeiten, die NeoForge kennt. */
public final class Capabilities {
    private Capabilities() {
    }

    /** Fluide als Ressource, über Transaktionen. */
    public static final class Fluid {
        /**
         * createSided is used because its Class<? super T> parameter accepts the raw
         * ResourceHandler.class; the context is Direction.
         */
        public static final BlockCapability<ResourceHandler<FluidResource>, Direction> BLOCK =
                BlockCapability.createSided(id("fluid_handler"), ResourceHandler.class);

        private Fluid() {
        }
    }

    /** Gegenstände, die selbst Gegenstände enthalten (Beutel, Kisten als Stapel...). */
    public static final class Item {
        /**
         * ItemCapability.create has no wildcard overload, so the raw Class cast is needed to pass
         * ResourceHandler.class as a parameterized type.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static final ItemCapability<ResourceHandler<net.minecraft.world.item.ItemStack>, ItemAccess> ITEM =
                ItemCapability.create(id("item_handler"), (Class) ResourceHandler.class, ItemAccess.class);

        private Item() {
        }
    }

    /** Fluid-Tanks in der älteren Form mit Stapeln. */
    public static final class FluidHandler {
        /**
         * Its identifier differs from Fluid.BLOCK, so the two are separate instances even though
         * both take a Direction.
         */
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                BlockCapability.createSided(id("fluid_handler_legacy"), IFluidHandler.class);

        private FluidHandler() {
        }
    }

    /**
     * For example, id("item_handler") yields neoforge:item_handler.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neoforge", path);
    }
}
