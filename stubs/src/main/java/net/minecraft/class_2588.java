// Stand-in for Minecraft's TranslatableTextContent (intermediary class_2588) and its Language: a key looked up
// in every assets/*/lang/en_us.json on the class path, with %s and %1$s arguments; the key itself when missing.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class class_2588 implements class_7417 {
  private static Map<String, String> language;
  private final String key;
  private final Object[] args;

  class_2588(String key, Object[] args) {
    this.key = key;
    this.args = args;
  }

  public String method_11022() {
    return key;
  }

  @Override
  public String resolve() {
    Object[] values = Arrays.stream(args)
        .map(arg -> arg instanceof class_2561 text ? text.getString() : String.valueOf(arg))
        .toArray();
    // String.format takes any Java format specifier and throws on a malformed one, unlike
    // Minecraft, which reads only %s and %n$s and shows the translation's raw text when the format
    // is bad.
    return String.format(language().getOrDefault(key, key), values);
  }

  private static synchronized Map<String, String> language() {
    if (language == null) {
      language = new HashMap<>();
      try {
        for (URL url : Collections.list(class_2588.class.getClassLoader().getResources("assets"))) {
          URI assets = url.toURI();
          if ("jar".equals(assets.getScheme())) {
            try {
              FileSystems.newFileSystem(assets, Map.of());
            } catch (FileSystemAlreadyExistsException alreadyOpen) {
              // opened for an earlier lookup
            }
          }
          try (Stream<Path> namespaces = Files.list(Path.of(assets))) {
            for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::exists).toList()) {
              try (Reader reader = Files.newBufferedReader(file)) {
                language.putAll(new Gson().<Map<String, String>>fromJson(
                    reader, new TypeToken<Map<String, String>>() {}.getType()));
              }
            }
          }
        }
      } catch (IOException | URISyntaxException exception) {
        throw new IllegalStateException("Cannot read the language files", exception);
      }
    }
    return language;
  }
}
