// Stand-in for the mod loader's mixin launch: a system class loader that defines every game, mod and
// test class itself and passes its bytes through the Mixin transformer, booted on the first class.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinClassLoader extends ClassLoader {
    /** Left to the parent: the JDK, Mixin and its libraries, the test runners and this launch. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.junit.", "junit.",
            "org.opentest4j.", "org.apiguardian.", "org.apache.maven.", "net.minecraftforge.fml.loading."};

    private IMixinTransformer transformer;

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String p : PARENT_FIRST) if (name.startsWith(p)) return getParent().loadClass(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            byte[] bytes;
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                bytes = in == null ? null : in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            // Null bytes let Mixin generate the class itself (a mixin's nested class, for one).
            bytes = transformer().transformClassBytes(name, name, bytes);
            if (bytes == null) throw new ClassNotFoundException(name);
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            // The mod loader names each config from a jar manifest's MixinConfigs; here a property does.
            for (String config : System.getProperty("mixin.configs", "").split(",")) {
                if (!config.isBlank()) Mixins.addConfiguration(config.trim());
            }
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
            MixinService.phase.accept(MixinEnvironment.Phase.INIT);
            MixinService.phase.accept(MixinEnvironment.Phase.DEFAULT);
            transformer = MixinService.factory.createTransformer();
        }
        return transformer;
    }
}
