// Example host: does the game's part around the mod and no more. It sets up a client, boots the mods on the class
// path through the stand-in launcher, prints the tooltips of a few gear stacks, then opens Tensura's evolution
// screen and drives the race tree panel, printing what each frame drew.
// Arguments: [EP of the first gear stack] [race id of the player].
package example;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.GearEpTooltip;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.loader.launch.Launcher;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_5455;
import net.minecraft.class_746;
import net.minecraft.class_7923;

public final class Example {
  public static final class_1792 SWORD = item("tensura:low_magisteel_sword", "Low Magisteel Sword");
  public static final class_1792 SPEAR = item("tensura:iron_spear", "Iron Spear");

  static {
    item("tensura:high_magisteel_sword", "High Magisteel Sword");
    item("tensura:magisteel_spear", "Magisteel Spear");
  }

  // How the panel's art and colours show a node (see RaceEvolutionTreePanel).
  private static final int NODE_U = 36;
  private static final int ICON_U = 2;
  private static final Map<Object, String> ICON_TIERS = Map.of(163, "diamond", 145, "gold", 185, "iron");
  private static final String CURRENT_OUTLINE = "#fffff19a";

  private Example() {}

  public static void main(String[] args) throws Exception {
    setUpClient();
    ClassLoader loader = Launcher.boot();
    // Tensura's own EP line, registered after the mod: the mod's phase still puts its line after it.
    GearEpTooltip.register();

    double ep = args.length > 0 ? Double.parseDouble(args[0]) : 1200.0;
    printTooltip("Gear with a gear-existence entry", new class_1799(SWORD).set(TensuraDataComponents.EP.get(), ep));
    printTooltip("Gear with only EVOLUTION and MAX_EP", spear("tensura:magisteel_spear", 500.0));
    printTooltip("Gear past its maximum EP", new class_1799(SWORD).set(TensuraDataComponents.EP.get(), 6000.0));
    printTooltip("Gear with no EP", spear("tensura:magisteel_spear", null));
    printTooltip("Gear evolving into an unknown item", spear("tensura:mythril_spear", 100.0));

    registerRaces();
    String race = args.length > 1 ? args[1] : "tensura:enlightened_human";
    setRace(race);
    class_437 screen = openEvolutionScreen(loader);
    show("Evolution screen opened at 427x240", screen, 0, 0);
    clickTreeButton(screen);
    class_332 frame = show("Race tree button clicked", screen, 0, 0);
    if (!describe(frame).isEmpty()) { // a race with no tree shows nothing to hover
      String name = RaceAPI.getRaceRegistry().get(id(race)).getName().getString();
      int[] node = nodeOnScreen(frame, name);
      show("Hovering " + name, screen, node[0], node[1]);
      screen.method_25402(node[0], node[1], 0);
      screen.method_25403(node[0] + 40, node[1] + 10, 0, 40, 10);
      show("Dragged 40,10 inside the view", screen, 0, 0);
      screen.method_25401(node[0], node[1], 0, 1);
      show("Scrolled up once over the view", screen, 0, 0);
    }
    clickTreeButton(screen);
    show("Race tree button clicked again", screen, 0, 0);
    setRace("mysticism:dragonoid");
    show("Player's race set to mysticism:dragonoid", screen, 0, 0);
  }

  // The client's level holds Tensura's gear-existence registry: the low magisteel sword evolves at 5000 EP.
  public static void setUpClient() {
    class_2378<GearExistenceData> gear = new class_2378<>();
    gear.register(id("tensura:low_magisteel_sword"), new GearExistenceData(
        id("tensura:low_magisteel_sword"), Optional.of(id("tensura:high_magisteel_sword")), 5000.0));
    class_310.method_1551().field_1687 = new class_1937(new class_5455().add(TensuraCustomData.GEAR_EXISTENCE, gear));
    class_310.method_1551().field_1724 = new class_746();
  }

  // A spear with no gear-existence entry: it evolves by its components at 2000 EP.
  public static class_1799 spear(String evolution, Double ep) {
    class_1799 stack = new class_1799(SPEAR)
        .set(TensuraDataComponents.EVOLUTION.get(), id(evolution))
        .set(TensuraDataComponents.MAX_EP.get(), 2000.0);
    return ep == null ? stack : stack.set(TensuraDataComponents.EP.get(), ep);
  }

  // The lines the game shows for a stack: its name, then what the tooltip listeners add.
  public static List<class_2561> tooltip(class_1799 stack) {
    List<class_2561> lines = new ArrayList<>(List.of(stack.method_7964()));
    ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, null, lines);
    return lines;
  }

  // Tensura's races and two add-ons' races, registered as their mods do, and the starting races in the config.
  public static void registerRaces() {
    DefaultRace enlightened = race("tensura:enlightened_human", "Enlightened Human", 20, 20000,
        "tensura:hero", "tensura:saint", "tensura:sage");
    enlightened.evolutionRequirements.put((instance, player) -> class_2561.method_43470("Reach 20K EP"), 0.0F);
    enlightened.evolutionRequirements.put((instance, player) -> class_2561.method_43470("Learn a unique skill"), 0.0F);
    race("tensura:human", "Human", 0, 1000, "tensura:enlightened_human");
    race("tensura:hero", "Hero", 60, 400000);
    race("tensura:saint", "Saint", 80, 1000000);
    race("tensura:sage", "Sage", 40, 600000);
    race("mortal_cultivation:wastelander_race", "Wastelander", 0, 500);
    race("mysticism:angel", "Angel", 20, 5000).defaultEvolution = id("mysticism:greater_angel");
    race("mysticism:greater_angel", "Greater Angel", 40, 50000);
    race("mysticism:tengu", "Tengu", 40, 80000);
    race("mysticism:insect", "Insect", 0, 800, "mysticism:beetle", "mysticism:mantis");
    race("mysticism:beetle", "Beetle", 10, 3000);
    race("mysticism:mantis", "Mantis", 10, 3000);
    race("mysticism:dragonoid", "Dragonoid", 100, 1000000);
    for (ManasRace race : RaceAPI.getRaceRegistry().values()) {
      race.nextEvolutions.forEach(next -> RaceAPI.getRaceRegistry().get(next).previousEvolutions.add(race.getRegistryName()));
    }
    ConfigRegistry.getConfig(ReincarnationConfig.class).Races.startingRaces = new ArrayList<>(List.of(
        "tensura:human", "mortal_cultivation:wastelander_race", "mysticism:angel", "mysticism:insect"));
  }

  public static void setRace(String race) {
    RaceAPI.getRaceFrom(class_310.method_1551().field_1724)
        .setRace(RaceAPI.getRaceRegistry().get(id(race)).createDefaultInstance());
  }

  // Tensura's evolution screen as the game opens it: loaded through the launcher, so the mod's mixin is applied.
  public static class_437 openEvolutionScreen(ClassLoader loader) throws ReflectiveOperationException {
    class_437 screen = (class_437) loader.loadClass("io.github.manasmods.tensura.client.screen.EvolutionScreen")
        .getDeclaredConstructor().newInstance();
    screen.init(427, 240);
    return screen;
  }

  // A left click on the race tree button, at guiLeft+8, guiTop+112 and 14x15 in size.
  public static boolean clickTreeButton(class_437 screen) {
    return screen.method_25402(((SimpleScreen) screen).guiLeft + 10, ((SimpleScreen) screen).guiTop + 115, 0);
  }

  // One frame of the screen with the mouse at the given point, as recorded by the DrawContext stand-in.
  public static class_332 render(class_437 screen, int mouseX, int mouseY) {
    class_332 frame = new class_332();
    screen.method_25420(frame, mouseX, mouseY, 0.0F);
    return frame;
  }

  // Where the player sees a node of the tree: a point on its name.
  public static int[] nodeOnScreen(class_332 frame, String name) {
    class_332.Call text = frame.calls.stream()
        .filter(call -> call.name().endsWith("text") && call.args().get(0).equals(name))
        .findFirst().orElseThrow();
    return new int[] {
        Math.round(text.x() + (int) text.args().get(1) * text.scale()),
        Math.round(text.y() + ((int) text.args().get(2) + 3) * text.scale())};
  }

  // What a frame shows the player: the button and the panel, each node of the tree (name, place in the tree, the
  // outline of the current race or of a next race, the final races' tier icon) and the tooltip. Edges are left out.
  @SuppressWarnings("unchecked")
  public static List<String> describe(class_332 frame) {
    List<String> seen = new ArrayList<>();
    for (class_332.Call call : frame.calls) {
      List<Object> args = call.args();
      int last = seen.size() - 1;
      if (call.name().equals("texture") && args.get(5).equals(NODE_U)) {
        String view = String.format("tree drawn from %.1f,%.1f at scale %.2f", call.x(), call.y(), call.scale());
        if (!seen.contains(view)) {
          seen.add(view);
        }
        seen.add("node at " + args.get(1) + "," + args.get(2));
      } else if (call.name().equals("texture") && args.get(5).equals(ICON_U)) {
        seen.set(last, seen.get(last) + ", " + ICON_TIERS.get(args.get(6)));
      } else if (call.name().equals("texture")) {
        seen.add(args.get(0) + " at " + args.get(1) + "," + args.get(2) + ", texture v " + args.get(6));
      } else if (call.name().equals("border")) {
        seen.set(last, seen.get(last) + (args.get(4).equals(CURRENT_OUTLINE) ? ", current" : ", next"));
      } else if (call.name().endsWith("text")) {
        seen.set(last, args.get(0) + seen.get(last).substring("node".length()));
      } else if (call.name().equals("tooltip")) {
        seen.add("tooltip: " + String.join(" | ", (List<String>) args.get(0)));
      }
    }
    return seen;
  }

  private static class_332 show(String step, class_437 screen, int mouseX, int mouseY) {
    class_332 frame = render(screen, mouseX, mouseY);
    System.out.printf("%n== %s: guiLeft %d, widget x %d%n", step, ((SimpleScreen) screen).guiLeft,
        ((class_339) screen.method_25396().get(0)).method_46426());
    describe(frame).forEach(line -> System.out.println("  " + line));
    return frame;
  }

  private static void printTooltip(String title, class_1799 stack) {
    System.out.println("== " + title);
    tooltip(stack).forEach(line -> System.out.println("  " + line.getString()));
  }

  public static DefaultRace race(String id, String name, double health, double ep, String... next) {
    DefaultRace race = new DefaultRace(id(id), name, ep / 2, ep / 2, new RaceConfig.Default(health, health));
    Arrays.stream(next).map(Example::id).forEach(race.nextEvolutions::add);
    RaceAPI.getRaceRegistry().put(race.getRegistryName(), race);
    return race;
  }

  private static class_1792 item(String id, String name) {
    return class_7923.field_41178.register(id(id), new class_1792(name));
  }

  private static class_2960 id(String id) {
    return class_2960.method_60655(id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
  }
}
