// Stand-in for Forge's FMLJavaModLoadingContext: gives the mod being constructed its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Returns the bus passed to ModLoadingContext.setActiveContainer, and throws IllegalStateException
 * if no bus has been set yet.
 */
public final class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        IEventBus bus = ModLoadingContext.get().getModEventBus();
        if (bus == null) {
            throw new IllegalStateException("No mod is being loaded: ModLoadingContext.setActiveContainer was not called");
        }
        return bus;
    }
}
