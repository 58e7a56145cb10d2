// Stand-in for ManasCore's config registry: one instance of each config class, made with its defaults when first asked.
package io.github.manasmods.manascore.config;

import java.util.HashMap;
import java.util.Map;

public final class ConfigRegistry {
  private static final Map<Class<?>, Object> CONFIGS = new HashMap<>();

  private ConfigRegistry() {}

  public static synchronized <T> T getConfig(Class<T> type) {
    return type.cast(CONFIGS.computeIfAbsent(type, ConfigRegistry::create));
  }

  private static Object create(Class<?> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException exception) {
      throw new IllegalStateException("Cannot create config " + type.getName(), exception);
    }
  }
}
