// Stand-in for Minecraft's DrawContext (intermediary class_332). No renderer: it records each call with its
// arguments and the matrices' translation and scale at that moment; a texture not on the class path is recorded
// as missing, colours as #aarrggbb and texts as the strings they show.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class class_332 {
  public final List<Call> calls = new ArrayList<>();
  private final class_4587 matrices = new class_4587();

  public record Call(String name, List<Object> args, float x, float y, float scale) {}

  private void record(String name, Object... args) {
    float[] top = matrices.top();
    calls.add(new Call(name, Arrays.asList(args), top[0], top[1], top[2]));
  }

  private static String color(int argb) {
    return String.format("#%08x", argb);
  }

  private void texture(class_2960 texture, int x, int y, int width, int height, float u, float v) {
    boolean found = class_332.class.getClassLoader()
        .getResource("assets/" + texture.toString().replace(':', '/')) != null;
    record(found ? "texture" : "missing texture", texture, x, y, width, height, (int) u, (int) v);
  }

  public class_4587 method_51448() {
    return matrices;
  }

  public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
      int textureWidth, int textureHeight) {
    texture(texture, x, y, width, height, u, v);
  }

  /**
   * Region and texture sizes are ignored here, so a region stretched to another size is recorded
   * like an unscaled draw, unlike Minecraft, which scales it.
   */
  public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
      int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    texture(texture, x, y, width, height, u, v);
  }

  public void method_44379(int x1, int y1, int x2, int y2) {
    record("scissor", x1, y1, x2, y2);
  }

  public void method_44380() {
    record("end scissor");
  }

  public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
    record("tooltip", lines.stream().map(class_2561::getString).toList(), x, y);
  }

  public void method_25294(int x1, int y1, int x2, int y2, int color) {
    record("fill", x1, y1, x2, y2, color(color));
  }

  public void method_49601(int x, int y, int width, int height, int color) {
    record("border", x, y, width, height, color(color));
  }

  public void method_25300(class_327 font, String text, int centerX, int y, int color) {
    record("centred text", text, centerX, y, color(color));
  }

  /**
   * The shadow flag is ignored and nothing is drawn, unlike Minecraft, which draws a shadow when
   * it is true.
   */
  public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
    record("text", text, x, y, color(color));
    return x + font.method_1727(text);
  }

  public void method_25301(int x, int y1, int y2, int color) {
    record("vertical line", x, y1, y2, color(color));
  }

  public void method_25292(int x1, int x2, int y, int color) {
    record("horizontal line", x1, x2, y, color(color));
  }
}
