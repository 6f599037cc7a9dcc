// Launcher: the Mixin service; starts Mixin, takes its transformer and checks that every listed mixin applied.
package launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class LauncherMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static final ClassLoader LOADER = LauncherMixinService.class.getClassLoader();
    private static final List<String> FAILURES = new ArrayList<>();
    private static IMixinTransformer transformer;
    private static Set<String> loadedBefore;

    /** Starts Mixin once per JVM with the given configs, moves it to DEFAULT and checks every listed mixin applies. */
    public static synchronized void start(boolean client, String... configs) {
        if (transformer != null) {
            return;
        }
        if (MixinAgent.instrumentation == null) {
            throw new IllegalStateException("Mixin needs the agent: run java with -javaagent:target/maid_upgrades-agent.jar");
        }
        // Injectors that find no target fail instead of doing nothing.
        System.setProperty("mixin.debug.countInjections", "true");
        MixinBootstrap.init();
        MixinEnvironment.Side side = client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
        for (MixinEnvironment.Phase phase : List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT,
                MixinEnvironment.Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(phase).setSide(side);
        }
        Mixins.addConfigurations(configs);
        List<Config> added = new ArrayList<>(Mixins.getConfigs());
        if (transformer == null) {
            throw new IllegalStateException("Mixin did not offer its transformer factory");
        }
        loadedBefore = new HashSet<>();
        for (Class<?> loaded : MixinAgent.instrumentation.getAllLoadedClasses()) {
            loadedBefore.add(loaded.getName());
        }
        MixinAgent.loader = LOADER;
        MixinAgent.transformer = LauncherMixinService::transform;
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to the DEFAULT phase", e);
        }
        // The configs are selected on the next transformation: run one on a class that has no mixins.
        try {
            transform("launcher.MixinAgent", getClassBytes("launcher.MixinAgent"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        check(side, added, configs);
    }

    private static byte[] transform(String name, byte[] bytes) {
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            synchronized (FAILURES) {
                FAILURES.add(name + ": " + cause);
            }
            t.printStackTrace();
            return null;
        }
    }

    /** Loads every target, then fails unless each mixin the configs list for this side was applied. */
    private static void check(MixinEnvironment.Side side, List<Config> added, String... configs) {
        List<String> problems = new ArrayList<>();
        Set<String> declared = new TreeSet<>();
        for (String config : configs) {
            declared.addAll(listedMixins(config, side));
        }
        for (Config config : added) {
            for (String target : config.getConfig().getTargets()) {
                String name = target.replace('/', '.');
                if (loadedBefore.contains(name)) {
                    problems.add(name + " was loaded before Mixin was ready");
                }
                try {
                    Class.forName(name, false, LOADER);
                } catch (ClassNotFoundException | LinkageError e) {
                    problems.add("cannot load mixin target " + name + ": " + e);
                }
            }
        }
        synchronized (FAILURES) {
            problems.addAll(FAILURES);
        }
        for (String mixin : declared) {
            // Mixin records an application on the mixin's own class info.
            if (Mixins.getMixinsForClass(mixin).stream().noneMatch(info -> info.getClassName().equals(mixin))) {
                problems.add("mixin " + mixin + " was not applied");
            }
        }
        if (!problems.isEmpty()) {
            throw new IllegalStateException("Mixins failed:\n  " + String.join("\n  ", problems));
        }
        System.out.println("[launcher] " + declared.size() + " mixins applied from " + String.join(", ", configs));
    }

    private static List<String> listedMixins(String config, MixinEnvironment.Side side) {
        try (InputStream in = LOADER.getResourceAsStream(config)) {
            if (in == null) {
                throw new IllegalStateException("Mixin config " + config + " not found");
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String prefix = json.has("package") ? json.get("package").getAsString() + "." : "";
            List<String> names = new ArrayList<>();
            for (String key : List.of("mixins", side == MixinEnvironment.Side.CLIENT ? "client" : "server")) {
                JsonArray array = json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
                array.forEach(element -> names.add(prefix + element.getAsString()));
            }
            return names;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read mixin config " + config, e);
        }
    }

    @Override
    public String getName() {
        return "MaidUpgradesLauncher";
    }

    /**
     * Always valid, where a real service checks that its launcher is present.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
    }

    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterConsole(name);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    /**
     * No platform agents are named, so no platform-specific agent setup runs.
     */
    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return LOADER.getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, LOADER);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * The runTransformers argument is ignored: the bytes come straight from the class path, so no
     * transformer, Mixin included, has run on the node returned.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        if (LOADER.getResource(name.replace('.', '/') + ".class") == null) {
            throw new ClassNotFoundException(name);
        }
        ClassNode node = new ClassNode();
        new ClassReader(getClassBytes(name)).accept(node, readerFlags);
        return node;
    }

    private static byte[] getClassBytes(String name) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IOException("No class file for " + name);
            }
            return in.readAllBytes();
        }
    }
}
