// Stand-in for Minecraft's MutableText (intermediary class_5250): content, appended texts and a formatting.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_5250 implements class_2561 {
  private final class_7417 content;
  private final List<class_2561> siblings = new ArrayList<>();
  private class_124 formatting;

  class_5250(class_7417 content) {
    this.content = content;
  }

  /**
   * Only the last formatting is kept in this stub, unlike Minecraft's MutableText, which merges
   * each one into its style.
   */
  public class_5250 method_27692(class_124 formatting) {
    this.formatting = formatting;
    return this;
  }

  public class_5250 method_10852(class_2561 text) {
    siblings.add(text);
    return this;
  }

  public class_124 formatting() {
    return formatting;
  }

  @Override
  public class_7417 method_10851() {
    return content;
  }

  @Override
  public String getString() {
    StringBuilder text = new StringBuilder(content.resolve());
    siblings.forEach(sibling -> text.append(sibling.getString()));
    return text.toString();
  }
}
