// Stand-in for Fabric Loader, the host's part: reads each fabric.mod.json on the class path, applies the mixin
// configs it names with the real Mixin library, then creates and calls its client entrypoints. Classes are loaded
// through its class loader, which passes each through the mixin transformer and defines only those it changed.
package net.fabricmc.loader.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
  private static ClassLoader loader;

  private Launcher() {}

  // Boots the mods once, as the game does at start, and hands out the class loader that applies their mixins.
  public static synchronized ClassLoader boot() throws ReflectiveOperationException, IOException {
    if (loader != null) {
      return loader;
    }
    ClassLoader parent = Launcher.class.getClassLoader();
    MixinBootstrap.init();
    MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
    List<String> entrypoints = new ArrayList<>();
    for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
      try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
        JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
        mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
        mod.getAsJsonObject("entrypoints").getAsJsonArray("client")
            .forEach(entrypoint -> entrypoints.add(entrypoint.getAsString()));
      }
    }
    Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
    gotoPhase.setAccessible(true);
    gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
    gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
    loader = new TransformingClassLoader(parent);
    for (String entrypoint : entrypoints) {
      ((ClientModInitializer) loader.loadClass(entrypoint).getDeclaredConstructor().newInstance())
          .onInitializeClient();
    }
    return loader;
  }

  private static final class TransformingClassLoader extends ClassLoader {
    TransformingClassLoader(ClassLoader parent) {
      super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) {
          return loaded;
        }
        byte[] original;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
          original = in == null ? null : in.readAllBytes();
        } catch (IOException exception) {
          throw new ClassNotFoundException(name, exception);
        }
        byte[] transformed = original == null ? null : MixinService.transformer.transformClassBytes(name, name, original);
        if (transformed == null || Arrays.equals(transformed, original)) {
          return getParent().loadClass(name);
        }
        return defineClass(name, transformed, 0, transformed.length);
      }
    }
  }
}
