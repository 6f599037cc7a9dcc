// Launcher: starts the mod as Forge and the maid host would (dist, config folder, mixins, mod, subscribers, extensions, events), then a small world.
package launcher;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.context.GameContextRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.init.InitCreativeTabs;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class Launcher {
    public static final String MOD_ID = "maid_upgrades";
    public static final String MIXIN_CONFIG = "maid_upgrades.mixins.json";
    private static final String MOD_PACKAGE = "com/obrera/maidupgrades";
    private static final String MIXIN_PACKAGE = "com.obrera.maidupgrades.mixin.";

    private static Dist booted;
    private static RuntimeException failure;
    private static IEventBus modBus;
    private static Object mod;
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();
    private static final List<ILittleMaid> EXTENSIONS = new ArrayList<>();
    private static BuildCreativeModeTabContentsEvent mainTab;

    private Launcher() {
    }

    /** Boots the mod once per JVM; later calls with the same dist return at once, another dist is an error. */
    public static synchronized void boot(Dist dist) {
        if (failure != null) {
            throw new IllegalStateException("An earlier boot failed", failure);
        }
        if (booted != null) {
            if (booted != dist) {
                throw new IllegalStateException("Already booted as " + booted + "; a JVM runs one dist");
            }
            return;
        }
        try {
            start(dist);
            booted = dist;
        } catch (RuntimeException | Error e) {
            failure = e instanceof RuntimeException r ? r : new IllegalStateException(e);
            throw e;
        }
    }

    private static void start(Dist dist) {
        // 1. Dist and config folder (FMLPaths resolves config/ in the working directory and creates it).
        FMLEnvironment.dist = dist;
        Path config = FMLPaths.CONFIGDIR.get();
        // 2. Mixins, before any class they target is loaded.
        LauncherMixinService.start(dist == Dist.CLIENT, MIXIN_CONFIG);
        List<Class<?>> classes = modClasses();
        // 3. The @Mod class, constructed with its mod event bus.
        modBus = BusBuilder.builder().build();
        ModLoadingContext.get().setActiveContainer(MOD_ID, modBus);
        // Forge finds the @Mod class from the mod file's scan data; here it is the first class in
        // name order that carries the annotation with this id.
        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && MOD_ID.equals(c.getAnnotation(Mod.class).value()))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class found"));
        // Only a no-argument constructor is used, and it is called at once on this thread.
        mod = construct(modClass);
        // 4. @Mod.EventBusSubscriber classes on their bus; CLIENT-only ones are left out on a dedicated server.
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
            // An empty modid counts as this mod here, where Forge gives such a subscriber the id
            // of the mod in its own mod file.
            if (subscriber == null || !(subscriber.modid().isEmpty() || MOD_ID.equals(subscriber.modid()))
                    || !Arrays.asList(subscriber.value()).contains(dist)) {
                continue;
            }
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            SUBSCRIBERS.add(c);
        }
        // 5. @LittleMaidExtension classes, as the host finds them.
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(LittleMaidExtension.class) && ILittleMaid.class.isAssignableFrom(c)) {
                EXTENSIONS.add((ILittleMaid) construct(c));
            }
        }
        // 6. Registry events (one per registry), the host's creative tab, then common setup, in which the host
        //    calls its extensions' hooks (the bauble binding needs the registered items).
        //    The host mod has its own mod bus for its items and fills its tab before the event.
        IEventBus hostBus = BusBuilder.builder().build();
        InitItems.ITEMS.register(hostBus);
        for (IForgeRegistry<?> registry : registries()) {
            hostBus.post(new RegisterEvent(registry));
            modBus.post(new RegisterEvent(registry));
        }
        // Only the host's main tab is built and posted, and only to this mod's bus, where Forge
        // posts the event for every tab on every mod's bus.
        mainTab = new BuildCreativeModeTabContentsEvent(InitCreativeTabs.MAIN_TAB.get());
        mainTab.getEntries().put(InitItems.ULTRAMARINE_ORB_ELIXIR.get().m_7968_(),
                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        modBus.post(mainTab);
        // Common setup runs at once on this thread, where Forge dispatches it to the mods in
        // parallel.
        modBus.post(new FMLCommonSetupEvent());
        BaubleManager baubles = new BaubleManager();
        ToolRegister tools = new ToolRegister();
        GameContextRegister contexts = new GameContextRegister();
        TaskManager tasks = new TaskManager();
        for (ILittleMaid extension : EXTENSIONS) {
            extension.bindMaidBauble(baubles);
            extension.registerAITool(tools);
            extension.registerAIMaidContext(contexts);
            extension.addMaidTask(tasks);
        }
        System.out.println("[launcher] " + dist + ", config " + config + ", mod " + modClass.getName() + ", "
                + SUBSCRIBERS.size() + " event subscribers, " + EXTENSIONS.size() + " maid extensions");
        List<String> items = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (MOD_ID.equals(ForgeRegistries.ITEMS.getKey(item).m_135827_())) {
                items.add(ForgeRegistries.ITEMS.getKey(item).toString());
            }
        }
        List<String> tab = new ArrayList<>();
        mainTab.getEntries().forEach(entry -> tab.add(entry.getKey().toString()));
        System.out.println("[launcher] items registered " + items + "; main tab " + tab);
    }

    public static Dist dist() {
        return booted;
    }

    public static IEventBus modBus() {
        return modBus;
    }

    public static Object mod() {
        return mod;
    }

    public static List<Class<?>> subscribers() {
        return SUBSCRIBERS;
    }

    public static List<ILittleMaid> extensions() {
        return EXTENSIONS;
    }

    public static BuildCreativeModeTabContentsEvent mainTab() {
        return mainTab;
    }

    public static void main(String[] args) {
        Dist dist = Dist.CLIENT;
        int ticks = 20;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dist" -> dist = args[i + 1].toLowerCase().startsWith("server") || args[i + 1].equalsIgnoreCase(
                        "dedicated_server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
                case "--ticks" -> ticks = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]
                        + " (use --dist client|server --ticks N)");
            }
        }
        boot(dist);
        DemoWorld.run(ticks);
    }

    private static Object construct(Class<?> c) {
        try {
            var constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + c.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Every registry Forge holds (the public static IForgeRegistry fields of ForgeRegistries), in field order. */
    private static List<IForgeRegistry<?>> registries() {
        List<IForgeRegistry<?>> registries = new ArrayList<>();
        for (Field field : ForgeRegistries.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && IForgeRegistry.class.isAssignableFrom(field.getType())) {
                try {
                    registries.add((IForgeRegistry<?>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return registries;
    }

    /** The mod's classes, from the class path root that holds its mixin config (its "mod file"); mixins left out. */
    private static List<Class<?>> modClasses() {
        ClassLoader loader = Launcher.class.getClassLoader();
        URL config = loader.getResource(MIXIN_CONFIG);
        if (config == null) {
            throw new IllegalStateException(MIXIN_CONFIG + " is not on the class path");
        }
        TreeSet<String> names = new TreeSet<>();
        try {
            if ("jar".equals(config.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) config.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    jar.stream().forEach(entry -> addClassName(names, entry.getName()));
                }
            } else {
                Path root = Paths.get(config.toURI()).getParent();
                try (Stream<Path> files = Files.walk(root.resolve(MOD_PACKAGE))) {
                    files.forEach(f -> addClassName(names, root.relativize(f).toString().replace(File.separatorChar, '/')));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return classes;
    }

    private static void addClassName(TreeSet<String> names, String path) {
        if (path.startsWith(MOD_PACKAGE + "/") && path.endsWith(".class")) {
            String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
            if (!name.startsWith(MIXIN_PACKAGE)) {
                names.add(name);
            }
        }
    }
}
