// Launcher: Java agent that hands each class the application loads to the Mixin transformer once it is ready.
package launcher;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.function.BiFunction;

public final class MixinAgent {
    public static volatile Instrumentation instrumentation;
    /** Set by LauncherMixinService when Mixin is up: (dotted class name, bytes) -> new bytes, or null if unchanged. */
    public static volatile BiFunction<String, byte[], byte[]> transformer;
    public static volatile ClassLoader loader;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader from, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                BiFunction<String, byte[], byte[]> hook = transformer;
                if (hook == null || name == null || redefined != null || from != loader
                        || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")
                        || name.startsWith("launcher/")) {
                    return null;
                }
                return hook.apply(name.replace('/', '.'), bytes);
            }
        });
    }
}
