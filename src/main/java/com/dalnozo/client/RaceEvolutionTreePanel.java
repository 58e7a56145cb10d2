/*
 * Builds and draws a pannable, zoomable evolution tree for the player's current race inside a
 * fixed 102x133 view on a side panel. Each render and hasTree call runs refreshTree, which
 * rebuilds everything unless the player's race id equals the one last built for. A rebuild finds
 * root races, either from the configured starting races or by walking previous evolutions, and
 * expands each root into a TreeNode tree of next evolutions. It then lays the trees out in rows by
 * depth, flattens them into the shared nodes and edges lists, and scrolls to the current race.
 * Evolution lookups, reachability, stats and tooltips are memoised in per-instance maps that
 * clearCaches empties on every rebuild and on resetView. The mouse handlers pan and zoom within
 * bounds set by the content size from the last build, and hovering a node shows its stats and the
 * requirements to reach it from its parent.
 */
package com.dalnozo.client;

import com.dalnozo.TensuraEvolutionUiMod;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_746;

public final class RaceEvolutionTreePanel {
    /**
     * Key of the title line inserted above requirement lines in a tooltip; centerTooltipTitle pads
     * it with spaces.
     */
    private static final String REQUIREMENTS_TITLE_KEY = "gui.dalnozo.evolution_requirements";
    /**
     * Keys for three fixed requirement lines shown on a Wastelander-to-Human edge.
     * getSpecialRequirementLines uses them instead of querying the race's requirements.
     */
    private static final String WASTELANDER_TO_HUMAN_ELIXIR_KEY = "gui.dalnozo.evolution_requirements.wastelander_to_human.elixir";
    private static final String WASTELANDER_TO_HUMAN_MINDSCAPE_KEY = "gui.dalnozo.evolution_requirements.wastelander_to_human.mindscape";
    private static final String WASTELANDER_TO_HUMAN_MANUAL_KEY = "gui.dalnozo.evolution_requirements.wastelander_to_human.manual";
    /**
     * Key for the single fixed requirement line shown when Tengu is reached from Greater Angel or
     * Arch Angel.
     */
    private static final String ANGEL_TO_TENGU_KEY = "gui.dalnozo.evolution_requirements.angel_to_tengu";
    /**
     * Texture holding the node frame and the three final-race icons; every U/V constant below is
     * an offset into this 256x256 image.
     */
    private static final class_2960 RACE_SIDE_PANEL =
            class_2960.method_60655(TensuraEvolutionUiMod.MOD_ID, "textures/gui/evolution/race_side_panel.png");

    private static final int TEXTURE_WIDTH = 256;
    private static final int TEXTURE_HEIGHT = 256;
    /**
     * The node frame region is 63x12 at (36, 145), and NODE_WIDTH and NODE_HEIGHT equal it, so
     * frames are drawn one-to-one.
     */
    private static final int NODE_FRAME_U = 36;
    private static final int NODE_FRAME_V = 145;
    private static final int NODE_FRAME_WIDTH = 63;
    private static final int NODE_FRAME_HEIGHT = 12;
    /**
     * The three tier icons share U and a source width of 32 but differ in V and source height.
     * Each is drawn squeezed into 24x12, so the 32x20 diamond source is scaled down in both
     * directions while the 32x15 iron source is only slightly compressed.
     */
    private static final int FINAL_RACE_ICON_U = 2;
    private static final int GOLD_FINAL_RACE_ICON_V = 145;
    private static final int DIAMOND_FINAL_RACE_ICON_V = 163;
    private static final int IRON_FINAL_RACE_ICON_V = 185;
    private static final int FINAL_RACE_ICON_SOURCE_WIDTH = 32;
    private static final int GOLD_FINAL_RACE_ICON_SOURCE_HEIGHT = 16;
    private static final int DIAMOND_FINAL_RACE_ICON_SOURCE_HEIGHT = 20;
    private static final int IRON_FINAL_RACE_ICON_SOURCE_HEIGHT = 15;
    private static final int FINAL_RACE_ICON_WIDTH = 24;
    private static final int FINAL_RACE_ICON_HEIGHT = 12;
    /**
     * An icon sits in a 32x20 box placed above its node. Draw y = node.y - 20 + 7 + (20 - 12) / 2
     * = node.y - 9, so the 12-pixel icon spans node.y - 9 to node.y + 3 and overlaps the frame's
     * top edge by 3 pixels.
     */
    private static final int FINAL_RACE_ICON_BOUNDS_WIDTH = 32;
    private static final int FINAL_RACE_ICON_BOUNDS_HEIGHT = 20;
    private static final int FINAL_RACE_ICON_Y_OFFSET = 7;

    /**
     * View rectangle inside the panel, in unscaled panel pixels; clipping, hover hit tests, clicks
     * and scrolls all use it.
     */
    private static final int VIEW_X = 5;
    private static final int VIEW_Y = 5;
    private static final int VIEW_WIDTH = 102;
    private static final int VIEW_HEIGHT = 133;
    private static final int NODE_WIDTH = NODE_FRAME_WIDTH;
    private static final int NODE_HEIGHT = NODE_FRAME_HEIGHT;
    private static final int NODE_TEXT_PADDING_X = 4;
    /**
     * Horizontal gap between neighbouring nodes, so each leaf slot is 63 + 14 = 77 wide.
     * ROOT_GAP_X adds extra space after each root's subtree, and NODE_GAP_Y makes rows 12 + 25 =
     * 37 pixels apart.
     */
    private static final int NODE_GAP_X = 14;
    private static final int ROOT_GAP_X = 12;
    private static final int NODE_GAP_Y = 25;
    /**
     * Depth cap for both buildNode and canReachRaceUncached, which bounds recursion even on long
     * evolution chains.
     */
    private static final int MAX_DEPTH = 20;
    /**
     * Base values added to config deltas when reflective stat lookup fails. For example, a config
     * max health of 10 yields HP 30.
     */
    private static final double VANILLA_MAX_HEALTH = 20.0D;
    private static final double VANILLA_MAX_SPIRITUAL_HEALTH = 60.0D;
    /**
     * Weights for ranking terminal races. For example, EP 1000, MP 500, HP 40 and SHP 60 score
     * 1000 + 25 + 4000 + 1500 = 6525. The small MP weight mostly separates races that otherwise
     * tie.
     */
    private static final double FINAL_SCORE_EP_WEIGHT = 1.0D;
    private static final double FINAL_SCORE_MP_TIE_WEIGHT = 0.05D;
    private static final double FINAL_SCORE_HP_WEIGHT = 100.0D;
    private static final double FINAL_SCORE_SHP_WEIGHT = 25.0D;

    /**
     * Colours passed to the fill, outline, line and text calls. Arrows leaving a node of the
     * current race use COLOR_CURRENT_NEXT_ARROW.
     */
    private static final int COLOR_NODE = 0xE62A3E55;
    private static final int COLOR_CURRENT_NODE = 0xE6465C7A;
    private static final int COLOR_NODE_BORDER = 0xFF6F879D;
    private static final int COLOR_CURRENT_NODE_TINT = 0x5587D8FF;
    private static final int COLOR_CURRENT_NODE_OUTLINE = 0xFFFFF19A;
    private static final int COLOR_NEXT_NODE_TINT = 0x444DFF72;
    private static final int COLOR_NEXT_NODE_OUTLINE = 0xFF62FF82;
    private static final int COLOR_ARROW = 0xFFC6D2DC;
    private static final int COLOR_CURRENT_NEXT_ARROW = 0xFFFFD54A;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    /**
     * Each scroll unit multiplies the scale by 1.15, so deltaY = -2 divides it by 1.3225.
     */
    private static final double ZOOM_STEP = 1.15D;
    /**
     * Fixed race ids for special cases: Wastelander's default evolution is forced to Human, angels
     * gain a Tengu link, and Dragonoid hides the panel.
     */
    private static final class_2960 MORTAL_CULTIVATION_WASTELANDER =
            class_2960.method_60655("mortal_cultivation", "wastelander_race");
    private static final class_2960 TENSURA_HUMAN =
            class_2960.method_60655("tensura", "human");
    private static final class_2960 MYSTICISM_GREATER_ANGEL =
            class_2960.method_60655("mysticism", "greater_angel");
    private static final class_2960 MYSTICISM_ARCH_ANGEL =
            class_2960.method_60655("mysticism", "arch_angel");
    private static final class_2960 MYSTICISM_TENGU =
            class_2960.method_60655("mysticism", "tengu");
    private static final class_2960 MYSTICISM_DRAGONOID =
            class_2960.method_60655("mysticism", "dragonoid");
    // Races whose evolutions are picked at random; the tree starts from their possible outcomes instead.
    private static final Set<class_2960> RANDOM_PROXY_RACES = Set.of(
            class_2960.method_60655("mysticism", "insect")
    );

    /**
     * Filled in pre-order by flatten. Drawing follows this order, and getHoveredNode returns the
     * first hit in it.
     */
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeEdge> edges = new ArrayList<>();
    /**
     * Evolution caches keyed by race id. Lookups for instances with a null id are recomputed each
     * time and never stored.
     */
    private final Map<class_2960, List<ManasRace>> nextRaceCache = new HashMap<>();
    private final Map<class_2960, List<ManasRace>> previousRaceCache = new HashMap<>();
    /**
     * The value is wrapped in Optional so a race with no default evolution is cached too; a
     * missing map entry still means the race was not looked up yet.
     */
    private final Map<class_2960, Optional<ManasRace>> defaultEvolutionCache = new HashMap<>();
    /**
     * Holds only top-level reachability queries, keyed by source and target id.
     */
    private final Map<ReachabilityKey, Boolean> reachabilityCache = new HashMap<>();
    private final Map<class_2960, RaceStats> raceStatsCache = new HashMap<>();
    /**
     * Keyed by TreeNode identity, since TreeNode does not override equals, so two nodes of the
     * same race get separate entries.
     */
    private final Map<TreeNode, List<class_2561>> tooltipCache = new HashMap<>();
    /**
     * Null means the config has not been read since the last clearCaches.
     */
    private List<class_2960> startingRaceIdsCache;
    /**
     * Race id of the last build; null forces the next refreshTree to rebuild.
     */
    private class_2960 currentRaceId;
    /**
     * First node, in build order, whose id matches currentRaceId. Used for centring and next-race
     * highlighting; stays null if the race is not in the tree.
     */
    private TreeNode currentNode;
    /**
     * Content size in tree pixels, never below the view size after a build. getMinScale and
     * clampScroll derive their limits from it.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Tree coordinate shown at the view's top-left corner. It can be negative when clampScroll
     * centres content smaller than the visible area.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Zoom factor. Its lower bound is getMinScale and it has no upper bound.
     */
    private float scale = 1.0F;
    /**
     * Set only by a left click inside the view, and cleared by the next click or a rebuild.
     */
    private boolean dragging;
    private double lastDragX;
    private double lastDragY;
    /**
     * True while the current race is one isHiddenRace matches. The render and input methods then
     * do nothing and hasTree reports false.
     */
    private boolean hiddenForCurrentRace;

    /**
     * Forgetting currentRaceId makes the next refreshTree rebuild the tree and reread the
     * starting-race config, even for the same race.
     */
    public void resetView() {
        this.currentRaceId = null;
        this.dragging = false;
        this.hiddenForCurrentRace = false;
        this.clearCaches();
    }

    /**
     * Rebuilds first if the race changed, so a single frame can also pay for the whole tree
     * construction.
     */
    public void render(class_332 graphics, class_327 font, int panelX, int panelY, int mouseX, int mouseY) {
        this.refreshTree();

        if (this.hiddenForCurrentRace) {
            return;
        }

        int viewX = panelX + VIEW_X;
        int viewY = panelY + VIEW_Y;

        // Tree coordinates map to the screen as view origin + (tree - scroll) * scale.
        // getHoveredNode applies the inverse, so both must change together.
        graphics.method_44379(viewX, viewY, viewX + VIEW_WIDTH, viewY + VIEW_HEIGHT);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(viewX, viewY, 0.0F);
        graphics.method_51448().method_22905(this.scale, this.scale, 1.0F);
        graphics.method_51448().method_46416(-this.scrollX, -this.scrollY, 0.0F);

        // Edges are drawn before nodes so frames cover the line ends. Arrows leaving any node of
        // the current race get the highlight colour.
        for (TreeEdge edge : this.edges) {
            this.drawEdge(graphics, edge, this.isCurrentRace(edge.parent) ? COLOR_CURRENT_NEXT_ARROW : COLOR_ARROW);
        }
        for (TreeNode node : this.nodes) {
            this.drawNode(graphics, font, node);
        }

        graphics.method_51448().method_22909();
        graphics.method_44380();

        // The hover test takes the raw screen mouse position, and the tooltip is drawn after the
        // transform is popped, so it stays at screen scale.
        TreeNode hovered = this.getHoveredNode(panelX, panelY, mouseX, mouseY);
        if (hovered != null) {
            List<class_2561> tooltip = this.getTooltipLines(hovered, font);
            if (!tooltip.isEmpty()) {
                graphics.method_51434(font, tooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * Same as hasTree, including its side effect of rebuilding the tree.
     */
    public boolean shouldRender() {
        return this.hasTree();
    }

    /**
     * Calling this can trigger a rebuild. It returns true even when the player has no race,
     * because only the hidden flag is checked.
     */
    public boolean hasTree() {
        this.refreshTree();
        return !this.hiddenForCurrentRace;
    }

    /**
     * Every click first ends any drag. Only button 0 inside the view starts a new drag and
     * consumes the click; other clicks return false.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int panelX, int panelY) {
        this.dragging = false;

        if (this.hiddenForCurrentRace) {
            return false;
        }

        if (button == 0 && this.isInsideView(mouseX, mouseY, panelX, panelY)) {
            this.dragging = true;
            this.lastDragX = mouseX;
            this.lastDragY = mouseY;
            return true;
        }
        return false;
    }

    /**
     * Movement is measured from the last stored mouse position rather than dragX/dragY, then
     * divided by scale so the content follows the cursor. At scale 0.5, a 10-pixel move scrolls 20
     * tree pixels.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY,
            int panelX, int panelY) {
        if (this.hiddenForCurrentRace) {
            return false;
        }

        if (this.dragging && button == 0) {
            this.scrollX -= Math.round((float) (mouseX - this.lastDragX) / this.scale);
            this.scrollY -= Math.round((float) (mouseY - this.lastDragY) / this.scale);
            this.lastDragX = mouseX;
            this.lastDragY = mouseY;
            this.clampView();
            return true;
        }
        return false;
    }

    /**
     * Zooms only when the cursor is inside the view. A scroll that cannot change the scale, such
     * as zooming out at the minimum, is still consumed.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaY, int panelX, int panelY) {
        if (this.hiddenForCurrentRace) {
            return false;
        }

        if (!this.isInsideView(mouseX, mouseY, panelX, panelY)) {
            return false;
        }

        float oldScale = this.scale;
        // The lower bound keeps the whole tree from shrinking below the view, while zooming in is
        // unbounded.
        this.scale = Math.max(this.getMinScale(), (float) (this.scale * Math.pow(ZOOM_STEP, deltaY)));
        if (this.scale == oldScale) {
            return true;
        }

        // Keep the content point under the cursor fixed while zooming.
        float localMouseX = (float) (mouseX - panelX - VIEW_X);
        // Example: oldScale 1, new scale 1.15, cursor 50 pixels into the view and scroll 0. The
        // content point is 50, and the new scroll is round(50 - 43.48) = 7.
        float localMouseY = (float) (mouseY - panelY - VIEW_Y);
        float contentMouseX = this.scrollX + localMouseX / oldScale;
        float contentMouseY = this.scrollY + localMouseY / oldScale;
        this.scrollX = Math.round(contentMouseX - localMouseX / this.scale);
        this.scrollY = Math.round(contentMouseY - localMouseY / this.scale);
        this.clampView();
        return true;
    }

    /**
     * Reads the race from the player each call. The early return only covers a non-null id equal
     * to the last one, so with no player or no race every call resets the view and empties the
     * caches again.
     */
    private void refreshTree() {
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        ManasRaceInstance currentRace = player == null
                ? null
                : RaceAPI.getRaceFrom(player).getRace().orElse(null);
        class_2960 raceId = currentRace == null ? null : currentRace.getRaceId();

        if (raceId != null && raceId.equals(this.currentRaceId)) {
            return;
        }

        this.currentRaceId = raceId;
        // The hidden flag is set before the player check so a hidden race skips building. Layout
        // state is reset here so a failed or skipped build leaves an empty 1:1 view.
        this.hiddenForCurrentRace = isHiddenRace(raceId);
        this.nodes.clear();
        this.edges.clear();
        this.clearCaches();
        this.currentNode = null;
        // Content is reset to the view size so getMinScale gives 1 while the tree is empty.
        this.contentWidth = VIEW_WIDTH;
        this.contentHeight = VIEW_HEIGHT;
        this.scrollX = 0;
        this.scrollY = 0;
        this.scale = 1.0F;

        if (player == null || currentRace == null) {
            return;
        }

        if (this.hiddenForCurrentRace) {
            return;
        }

        this.buildTree(currentRace, player);
    }

    /**
     * The order matters. Leaf slots are assigned per root first; flatten then fills nodes and
     * edges, which tier ranking and row-based collision fixing read. Shifts and centring follow,
     * and the content size is measured from the final positions before scale and scroll are fitted
     * to it.
     */
    private void buildTree(ManasRaceInstance currentInstance, class_746 player) {
        List<ManasRaceInstance> rootInstances = this.findRootInstances(currentInstance, player);

        List<TreeNode> roots = new ArrayList<>();
        int nextLeaf = 0;
        for (ManasRaceInstance rootInstance : rootInstances) {
            // Each root starts with an empty path, so cycle detection is per root and a race can
            // appear under several roots.
            TreeNode root = this.buildNode(rootInstance, null, 0, player, new HashSet<>());
            nextLeaf = this.assignLayout(root, 0, nextLeaf);
            // Roots sit side by side because the leaf counter carries over, plus 12 extra pixels
            // after each root's last slot.
            nextLeaf += ROOT_GAP_X;
            roots.add(root);
        }
        for (TreeNode root : roots) {
            this.flatten(root);
        }
        this.assignFinalIconTiers();
        this.refineLayeredLayout(roots);
        this.normalizeContentOrigin();
        this.centerTreeIfNeeded();
        this.updateContentSize();
        // Content size is only known now, so the scale is raised to fit before centring uses it.
        this.scale = Math.max(this.scale, this.getMinScale());
        this.centerCurrentRace();
        this.clampView();
    }

    /**
     * Configured starting races take priority. Otherwise roots come from walking previous
     * evolutions, with proxy races swapped for their outcomes and the result sorted by display
     * name. With no roots at all, the current race itself is the only root.
     */
    private List<ManasRaceInstance> findRootInstances(ManasRaceInstance currentInstance, class_746 player) {
        List<ManasRaceInstance> configuredRoots = this.findConfiguredStartingRoots(currentInstance, player);
        if (!configuredRoots.isEmpty()) {
            return configuredRoots;
        }

        List<ManasRaceInstance> roots = new ArrayList<>();
        this.collectRootInstances(currentInstance, player, new HashSet<>(), roots);
        roots = this.replaceRandomProxyRoots(roots, currentInstance, player);
        roots.sort(Comparator.comparing(instance -> getRaceName(instance.getRace())));
        return roots.isEmpty() ? List.of(currentInstance) : roots;
    }

    /**
     * Returns an empty list to make findRootInstances fall back to walking backwards, which
     * happens when the id is null, no starting races are configured, or none reach the current
     * race. If the current race is itself a starting race, it is the sole root.
     */
    private List<ManasRaceInstance> findConfiguredStartingRoots(ManasRaceInstance currentInstance, class_746 player) {
        class_2960 currentId = currentInstance.getRaceId();
        if (currentId == null) {
            return List.of();
        }

        List<class_2960> startingIds = this.getStartingRaceIds();
        if (startingIds.isEmpty()) {
            return List.of();
        }
        if (startingIds.contains(currentId)) {
            return List.of(currentInstance);
        }

        List<ManasRace> candidates = new ArrayList<>();
        List<ManasRaceInstance> roots = new ArrayList<>();
        for (class_2960 startingId : startingIds) {
            ManasRace startingRace = RaceAPI.getRaceRegistry().get(startingId);
            // Skips starting races missing from the registry and those with no evolution path to
            // the current race.
            if (startingRace == null || !this.canReachRace(startingRace, currentId, player, new HashSet<>(), 0)) {
                continue;
            }
            // A proxy starting race contributes its direct outcomes that lead to the current race
            // instead of itself, and is kept out of the closer-root comparison.
            if (isRandomProxyRace(startingId)) {
                this.addRandomProxyPathRoots(roots, startingRace, currentId, player);
                continue;
            }
            candidates.add(startingRace);
        }

        // Drop starting races that can evolve into another reachable starting race.
        for (ManasRace candidate : candidates) {
            class_2960 candidateId = getRaceId(candidate);
            boolean hasCloserStartingRoot = false;
            for (ManasRace other : candidates) {
                class_2960 otherId = getRaceId(other);
                if (candidateId == null || otherId == null || candidateId.equals(otherId)) {
                    continue;
                }
                // Example: if A reaches B but B cannot reach A, then A is dropped and B is the
                // closer root. Races that reach each other are both kept.
                if (this.canReachRace(candidate, otherId, player, new HashSet<>(), 0)
                        && !this.canReachRace(other, candidateId, player, new HashSet<>(), 0)) {
                    hasCloserStartingRoot = true;
                    break;
                }
            }
            if (!hasCloserStartingRoot) {
                // Roots use a fresh default instance rather than the player's own instance.
                roots.add(candidate.createDefaultInstance());
            }
        }

        return roots;
    }

    /**
     * Non-proxy roots are kept, deduplicated by id. A proxy root is replaced by its outcomes that
     * lead to the current race, or by the current instance if none do.
     */
    private List<ManasRaceInstance> replaceRandomProxyRoots(List<ManasRaceInstance> roots,
            ManasRaceInstance currentInstance, class_746 player) {
        class_2960 currentId = currentInstance.getRaceId();
        if (currentId == null) {
            return roots;
        }

        List<ManasRaceInstance> replaced = new ArrayList<>();
        for (ManasRaceInstance root : roots) {
            class_2960 rootId = root.getRaceId();
            if (!isRandomProxyRace(rootId)) {
                this.addRootInstance(replaced, root);
                continue;
            }

            int before = replaced.size();
            this.addRandomProxyPathRoots(replaced, root.getRace(), currentId, player);
            if (replaced.size() == before) {
                this.addRootInstance(replaced, currentInstance);
            }
        }
        return replaced;
    }

    /**
     * If the proxy race cannot create a default instance, no roots are added.
     */
    private void addRandomProxyPathRoots(List<ManasRaceInstance> roots, ManasRace proxyRace,
            class_2960 currentId, class_746 player) {
        ManasRaceInstance proxyInstance;
        try {
            proxyInstance = proxyRace.createDefaultInstance();
        } catch (RuntimeException | LinkageError ignored) {
            return;
        }

        for (ManasRace nextRace : this.getNextRaces(proxyInstance, player)) {
            class_2960 nextId = getRaceId(nextRace);
            if (nextId == null) {
                continue;
            }
            // An outcome is kept if it is the current race itself or can still evolve into it.
            if (!nextId.equals(currentId)
                    && !this.canReachRace(nextRace, currentId, player, new HashSet<>(), 0)) {
                continue;
            }
            this.addRootInstance(roots, nextRace.createDefaultInstance());
        }
    }

    /**
     * Depth-first search along next evolutions from sourceRace looking for targetId; path holds
     * ids already on the current branch.
     */
    private boolean canReachRace(ManasRace sourceRace, class_2960 targetId, class_746 player,
            Set<class_2960> path, int depth) {
        class_2960 sourceId = getRaceId(sourceRace);
        if (sourceId == null || targetId == null) {
            return false;
        }

        // Only top-level queries are cached; nested results depend on the current path.
        boolean cacheable = depth == 0 && path.isEmpty();
        ReachabilityKey cacheKey = cacheable ? new ReachabilityKey(sourceId, targetId) : null;
        if (cacheKey != null) {
            Boolean cached = this.reachabilityCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }

        boolean result = this.canReachRaceUncached(sourceRace, sourceId, targetId, player, path, depth);
        if (cacheKey != null) {
            this.reachabilityCache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * A failed add means the source already appears on this branch, so the cycle is cut with
     * false. The target check comes after the add, so a race reaches itself at depth 0.
     */
    private boolean canReachRaceUncached(ManasRace sourceRace, class_2960 sourceId, class_2960 targetId,
            class_746 player, Set<class_2960> path, int depth) {
        if (!path.add(sourceId)) {
            return false;
        }
        if (sourceId.equals(targetId)) {
            return true;
        }
        // At depth 20 the search gives up. An unreached target at this depth counts as
        // unreachable.
        if (depth >= MAX_DEPTH) {
            return false;
        }

        ManasRaceInstance sourceInstance;
        try {
            sourceInstance = sourceRace.createDefaultInstance();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }

        for (ManasRace nextRace : this.getNextRaces(sourceInstance, player)) {
            // Each branch gets its own copy of the path, so a race seen on one branch can still be
            // explored through a sibling.
            if (nextRace != null && this.canReachRace(nextRace, targetId, player, new HashSet<>(path), depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read once per cache lifetime; a config that fails to load or has no list is cached as empty
     * too.
     */
    private List<class_2960> getStartingRaceIds() {
        if (this.startingRaceIdsCache != null) {
            return this.startingRaceIdsCache;
        }

        ReincarnationConfig config;
        try {
            config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        } catch (RuntimeException | LinkageError ignored) {
            this.startingRaceIdsCache = List.of();
            return this.startingRaceIdsCache;
        }
        if (config == null || config.Races == null || config.Races.startingRaces == null) {
            this.startingRaceIdsCache = List.of();
            return this.startingRaceIdsCache;
        }

        // LinkedHashSet keeps config order and drops duplicate ids, and entries that cannot be
        // parsed are skipped.
        LinkedHashSet<class_2960> ids = new LinkedHashSet<>();
        for (String id : config.Races.startingRaces) {
            class_2960 location = parseResourceLocation(id);
            if (location != null) {
                ids.add(location);
            }
        }
        this.startingRaceIdsCache = List.copyOf(ids);
        return this.startingRaceIdsCache;
    }

    /**
     * Walks previous evolutions upward. A race with no previous races, a null id, or one already
     * on the path (a cycle) becomes a root, deduplicated by id.
     */
    private void collectRootInstances(ManasRaceInstance instance, class_746 player,
            Set<class_2960> path, List<ManasRaceInstance> roots) {
        class_2960 id = instance.getRaceId();
        if (id == null || !path.add(id)) {
            this.addRootInstance(roots, instance);
            return;
        }

        List<ManasRace> previousRaces = this.getPreviousRaces(instance, player);
        if (previousRaces.isEmpty()) {
            this.addRootInstance(roots, instance);
            return;
        }

        for (ManasRace previousRace : previousRaces) {
            if (previousRace != null) {
                // Each predecessor is visited as a fresh default instance with its own copy of the
                // path.
                this.collectRootInstances(previousRace.createDefaultInstance(), player, new HashSet<>(path), roots);
            }
        }
    }

    /**
     * Deduplicates by race id. An instance with a null id never matches an existing root, so it is
     * always added.
     */
    private void addRootInstance(List<ManasRaceInstance> roots, ManasRaceInstance instance) {
        class_2960 id = instance.getRaceId();
        boolean exists = roots.stream().anyMatch(root -> id != null && id.equals(root.getRaceId()));
        if (!exists) {
            roots.add(instance);
        }
    }

    /**
     * Recursively expands next evolutions into TreeNodes. The node is created before the cycle
     * check, so a race repeating on its own path still shows once more as a terminal leaf.
     */
    private TreeNode buildNode(ManasRaceInstance instance, ManasRaceInstance previous, int depth, class_746 player,
            Set<class_2960> path) {
        ManasRace race = instance.getRace();
        class_2960 id = instance.getRaceId();
        TreeNode node = new TreeNode(race, id, previous, depth, this.getCachedRaceStats(race, id));

        // The first node built for the current race wins. Build order is depth-first by root, then
        // by alphabetical child order.
        if (this.currentNode == null && id != null && id.equals(this.currentRaceId)) {
            this.currentNode = node;
        }

        if (id == null || path.contains(id)) {
            node.terminal = true;
            return node;
        }

        // Proxy races are shown as leaves because their outcomes are random.
        if (isRandomProxyRace(id)) {
            node.terminal = true;
            return node;
        }

        List<ManasRace> nextRaces = this.getNextRaces(instance, player);
        // Terminal means no next evolutions. A node cut off at MAX_DEPTH keeps terminal false and
        // has no children, so it gets no final icon.
        node.terminal = nextRaces.isEmpty();

        if (depth >= MAX_DEPTH) {
            return node;
        }

        // The id is added only after the depth check, and each child receives its own copy of the
        // path.
        path.add(id);
        for (ManasRace nextRace : nextRaces) {
            if (nextRace != null) {
                node.children.add(this.buildNode(nextRace.createDefaultInstance(), instance, depth + 1, player,
                        new HashSet<>(path)));
            }
        }
        return node;
    }

    /**
     * Merges the API's next evolutions with the default evolution and the hard-coded
     * angel-to-Tengu link, drops nulls, and sorts by display name, which fixes child order and
     * layout. If the API throws, only the added entries remain. The immutable result is cached per
     * race id.
     */
    private List<ManasRace> getNextRaces(ManasRaceInstance instance, class_746 player) {
        class_2960 raceId = instance.getRaceId();
        if (raceId != null) {
            List<ManasRace> cached = this.nextRaceCache.get(raceId);
            if (cached != null) {
                return cached;
            }
        }

        List<ManasRace> nextRaces = new ArrayList<>();
        try {
            nextRaces.addAll(instance.getNextEvolutions(player));
        } catch (RuntimeException | LinkageError ignored) {
        }
        this.addDefaultEvolutionIfMissing(nextRaces, instance, player);
        this.addKnownSpecialNextEvolutions(nextRaces, instance);
        nextRaces.removeIf(race -> race == null);
        nextRaces.sort(Comparator.comparing(RaceEvolutionTreePanel::getRaceName));
        List<ManasRace> result = List.copyOf(nextRaces);
        if (raceId != null) {
            this.nextRaceCache.put(raceId, result);
        }
        return result;
    }

    /**
     * Mirror of getNextRaces for predecessors. It adds the angel predecessors of Tengu and the
     * Wastelander backlink so walking backwards agrees with the forward links.
     */
    private List<ManasRace> getPreviousRaces(ManasRaceInstance instance, class_746 player) {
        class_2960 raceId = instance.getRaceId();
        if (raceId != null) {
            List<ManasRace> cached = this.previousRaceCache.get(raceId);
            if (cached != null) {
                return cached;
            }
        }

        List<ManasRace> previousRaces = new ArrayList<>();
        try {
            previousRaces.addAll(instance.getPreviousEvolutions(player));
        } catch (RuntimeException | LinkageError ignored) {
        }
        this.addKnownSpecialPreviousEvolutions(previousRaces, instance);
        this.addDefaultEvolutionBacklinks(previousRaces, instance, player);
        previousRaces.removeIf(race -> race == null);
        previousRaces.sort(Comparator.comparing(RaceEvolutionTreePanel::getRaceName));
        List<ManasRace> result = List.copyOf(previousRaces);
        if (raceId != null) {
            this.previousRaceCache.put(raceId, result);
        }
        return result;
    }

    /**
     * Greater Angel and Arch Angel gain Tengu as a next race if it is registered and not already
     * listed.
     */
    private void addKnownSpecialNextEvolutions(List<ManasRace> races, ManasRaceInstance instance) {
        class_2960 raceId = instance.getRaceId();
        if (MYSTICISM_GREATER_ANGEL.equals(raceId)
                || MYSTICISM_ARCH_ANGEL.equals(raceId)) {
            this.addRaceIfMissing(races, MYSTICISM_TENGU);
        }
    }

    private void addKnownSpecialPreviousEvolutions(List<ManasRace> races, ManasRaceInstance instance) {
        if (MYSTICISM_TENGU.equals(instance.getRaceId())) {
            this.addRaceIfMissing(races, MYSTICISM_GREATER_ANGEL);
            this.addRaceIfMissing(races, MYSTICISM_ARCH_ANGEL);
        }
    }

    /**
     * Adds the registered race for raceId unless it is unregistered or a race with the same id is
     * already present.
     */
    private void addRaceIfMissing(List<ManasRace> races, class_2960 raceId) {
        ManasRace race = RaceAPI.getRaceRegistry().get(raceId);
        if (race != null && races.stream().noneMatch(existing -> sameRace(existing, race))) {
            races.add(race);
        }
    }

    /**
     * Appends the default evolution unless there is none, it points back to the same race, or it
     * is already listed.
     */
    private void addDefaultEvolutionIfMissing(List<ManasRace> races, ManasRaceInstance instance, class_746 player) {
        ManasRace defaultEvolution = this.getSafeDefaultEvolution(instance, player);
        if (defaultEvolution == null
                || sameRace(instance.getRace(), defaultEvolution)
                || races.stream().anyMatch(race -> sameRace(race, defaultEvolution))) {
            return;
        }
        races.add(defaultEvolution);
    }

    /**
     * Only Wastelander is checked. It becomes a predecessor of whichever race is its default
     * evolution, which getKnownDefaultEvolutionId fixes as Human.
     */
    private void addDefaultEvolutionBacklinks(List<ManasRace> previousRaces, ManasRaceInstance instance,
            class_746 player) {
        class_2960 targetId = instance.getRaceId();
        if (targetId == null) {
            return;
        }

        this.addDefaultEvolutionBacklink(previousRaces, MORTAL_CULTIVATION_WASTELANDER, targetId, player);
    }

    private void addDefaultEvolutionBacklink(List<ManasRace> previousRaces, class_2960 sourceId,
            class_2960 targetId, class_746 player) {
        ManasRace sourceRace = RaceAPI.getRaceRegistry().get(sourceId);
        if (sourceRace == null || previousRaces.stream().anyMatch(race -> sameRace(race, sourceRace))) {
            return;
        }

        // The fixed mapping avoids creating a Wastelander instance. The instance lookup only runs
        // for sources without a known mapping.
        class_2960 defaultEvolutionId = getKnownDefaultEvolutionId(sourceId);
        if (defaultEvolutionId == null) {
            defaultEvolutionId = getRaceId(this.getSafeDefaultEvolution(sourceRace.createDefaultInstance(), player));
        }
        if (targetId.equals(defaultEvolutionId)) {
            previousRaces.add(sourceRace);
        }
    }

    /**
     * Caches by race id, including a null result; an uncached null id is recomputed each call.
     */
    private ManasRace getSafeDefaultEvolution(ManasRaceInstance instance, class_746 player) {
        class_2960 raceId = instance.getRaceId();
        if (raceId != null) {
            Optional<ManasRace> cached = this.defaultEvolutionCache.get(raceId);
            if (cached != null) {
                return cached.orElse(null);
            }
        }

        ManasRace result = this.getSafeDefaultEvolutionUncached(instance, player);
        if (raceId != null) {
            this.defaultEvolutionCache.put(raceId, Optional.ofNullable(result));
        }
        return result;
    }

    /**
     * Wastelander's default is forced to Human from the registry regardless of the API. Any
     * failure of the API call counts as having no default.
     */
    private ManasRace getSafeDefaultEvolutionUncached(ManasRaceInstance instance, class_746 player) {
        if (MORTAL_CULTIVATION_WASTELANDER.equals(instance.getRaceId())) {
            return RaceAPI.getRaceRegistry().get(TENSURA_HUMAN);
        }

        try {
            return instance.getDefaultEvolution(player);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private class_2960 getKnownDefaultEvolutionId(class_2960 sourceId) {
        if (MORTAL_CULTIVATION_WASTELANDER.equals(sourceId)) {
            return TENSURA_HUMAN;
        }
        return null;
    }

    /**
     * First-pass layout using a running leaf counter in steps of 77 pixels; y is depth * 37.
     * Example: a parent with two leaf children starting at 0 puts them at 0 and 77, places itself
     * at (0 + 77) / 2 = 38, and returns 154.
     */
    private int assignLayout(TreeNode node, int depth, int nextLeaf) {
        node.y = depth * (NODE_HEIGHT + NODE_GAP_Y);

        if (node.terminal || node.children.isEmpty()) {
            node.x = nextLeaf;
            return nextLeaf + this.getNodeStride(depth);
        }

        int startLeaf = nextLeaf;
        int leaf = nextLeaf;
        for (TreeNode child : node.children) {
            leaf = this.assignLayout(child, depth + 1, leaf);
        }

        int firstChildX = node.children.get(0).x;
        int lastChildX = node.children.get(node.children.size() - 1).x;
        node.x = (firstChildX + lastChildX) / 2;
        // A parent reserves at least one slot even if its children used less.
        return Math.max(leaf, startLeaf + this.getNodeStride(depth));
    }

    /**
     * Gives the same 77-pixel slot at every depth; the depth argument does not change it.
     */
    private int getNodeStride(int depth) {
        return NODE_WIDTH + NODE_GAP_X;
    }

    /**
     * Pre-order walk, so each parent precedes its descendants in nodes and one edge is added per
     * parent-child pair.
     */
    private void flatten(TreeNode root) {
        this.nodes.add(root);
        for (TreeNode child : root.children) {
            this.edges.add(new TreeEdge(root, child));
            this.flatten(child);
        }
    }

    /**
     * Ranks terminal nodes by weighted score: the highest gets DIAMOND, the second GOLD, and the
     * rest IRON. Equal scores keep the order of nodes, since the sort is stable. A race reachable
     * by two paths yields two terminal nodes ranked separately, for example DIAMOND and GOLD for
     * the same race.
     */
    private void assignFinalIconTiers() {
        List<TreeNode> terminalNodes = this.nodes.stream()
                .filter(node -> node.terminal)
                .sorted(Comparator.comparingDouble(this::getFinalStrengthScore).reversed())
                .toList();

        // If every terminal node has identical stats, no ranking makes sense, so all of them get
        // DIAMOND.
        if (this.hasSameFinalStats(terminalNodes)) {
            for (TreeNode node : terminalNodes) {
                node.finalIconTier = FinalIconTier.DIAMOND;
            }
            return;
        }

        for (int i = 0; i < terminalNodes.size(); i++) {
            TreeNode node = terminalNodes.get(i);
            if (i == 0) {
                node.finalIconTier = FinalIconTier.DIAMOND;
            } else if (i == 1) {
                node.finalIconTier = FinalIconTier.GOLD;
            } else {
                node.finalIconTier = FinalIconTier.IRON;
            }
        }
    }

    /**
     * Fewer than two nodes count as not all the same; a single terminal node still gets DIAMOND as
     * the top rank.
     */
    private boolean hasSameFinalStats(List<TreeNode> terminalNodes) {
        if (terminalNodes.size() < 2) {
            return false;
        }

        RaceStats firstStats = terminalNodes.get(0).stats;
        return terminalNodes.stream().allMatch(node -> node.stats.hasSameValues(firstStats));
    }

    /**
     * Linear score using the weights above. Missing stats count as 0 because RaceStats stores
     * safeStat values.
     */
    private double getFinalStrengthScore(TreeNode node) {
        return node.stats.ep() * FINAL_SCORE_EP_WEIGHT
                + node.stats.mp() * FINAL_SCORE_MP_TIE_WEIGHT
                + node.stats.hp() * FINAL_SCORE_HP_WEIGHT
                + node.stats.shp() * FINAL_SCORE_SHP_WEIGHT;
    }

    /**
     * Recentering can make rows overlap, and pushing overlaps apart can move parents off-centre,
     * so both steps run twice.
     */
    private void refineLayeredLayout(List<TreeNode> roots) {
        for (TreeNode root : roots) {
            this.recenterParentsBottomUp(root);
        }
        this.resolveSameRankCollisions();
        for (TreeNode root : roots) {
            this.recenterParentsBottomUp(root);
        }
        this.resolveSameRankCollisions();
    }

    /**
     * Returns the node's x after adjusting. A single child's whole subtree is moved under its
     * parent, and the parent stays put. With several children, the parent moves to the midpoint of
     * the first and last child, and the children stay put.
     */
    private int recenterParentsBottomUp(TreeNode node) {
        if (node.children.isEmpty()) {
            return node.x;
        }

        if (node.children.size() == 1) {
            TreeNode child = node.children.get(0);
            this.recenterParentsBottomUp(child);
            this.shiftSubtree(child, node.x - child.x);
            return node.x;
        }

        int firstChildX = this.recenterParentsBottomUp(node.children.get(0));
        int lastChildX = firstChildX;
        for (int i = 1; i < node.children.size(); i++) {
            lastChildX = this.recenterParentsBottomUp(node.children.get(i));
        }
        node.x = (firstChildX + lastChildX) / 2;
        return node.x;
    }

    /**
     * Scans each depth row left to right and pushes any node, with its subtree, right until it
     * starts 14 pixels after the previous node's right edge. Example: the previous node at x 0
     * ends at 63, so a node at 50 is shifted by 27 to 77. Nodes only ever move right.
     */
    private void resolveSameRankCollisions() {
        int maxDepth = this.nodes.stream().mapToInt(node -> node.depth).max().orElse(0);
        for (int depth = 0; depth <= maxDepth; depth++) {
            List<TreeNode> row = this.getNodesAtDepth(depth);
            if (row.size() <= 1) {
                continue;
            }
            row.sort(Comparator.comparingInt(node -> node.x));
            int previousRight = row.get(0).x + NODE_WIDTH;
            for (int i = 1; i < row.size(); i++) {
                TreeNode node = row.get(i);
                int minimumX = previousRight + NODE_GAP_X;
                if (node.x < minimumX) {
                    this.shiftSubtree(node, minimumX - node.x);
                }
                previousRight = node.x + NODE_WIDTH;
            }
        }
    }

    /**
     * Filters by the depth recorded at build time, where roots are 0; the order follows nodes
     * until the caller sorts it.
     */
    private List<TreeNode> getNodesAtDepth(int depth) {
        List<TreeNode> row = new ArrayList<>();
        for (TreeNode node : this.nodes) {
            if (node.depth == depth) {
                row.add(node);
            }
        }
        return row;
    }

    /**
     * Moves a node and all its descendants by deltaX; zero returns at once.
     */
    private void shiftSubtree(TreeNode node, int deltaX) {
        if (deltaX == 0) {
            return;
        }
        node.x += deltaX;
        for (TreeNode child : node.children) {
            this.shiftSubtree(child, deltaX);
        }
    }

    /**
     * Shifts everything right so the leftmost node starts at x 0. y needs no such step because
     * depth is never negative.
     */
    private void normalizeContentOrigin() {
        int minX = this.nodes.stream().mapToInt(node -> node.x).min().orElse(0);
        if (minX >= 0) {
            return;
        }

        int shift = -minX;
        for (TreeNode node : this.nodes) {
            node.x += shift;
        }
    }

    /**
     * Centres a tree narrower than the view by shifting it right by half the spare width. A single
     * 63-wide node moves by (102 - 63) / 2 = 19.
     */
    private void centerTreeIfNeeded() {
        int treeWidth = this.nodes.stream().mapToInt(node -> node.x + NODE_WIDTH).max().orElse(VIEW_WIDTH);
        if (treeWidth < VIEW_WIDTH) {
            int shift = (VIEW_WIDTH - treeWidth) / 2;
            for (TreeNode node : this.nodes) {
                node.x += shift;
            }
        }
    }

    /**
     * Measures the right and bottom edges of all nodes, but never less than the view size. Final
     * icons above the top row are not counted.
     */
    private void updateContentSize() {
        this.contentWidth = Math.max(VIEW_WIDTH, this.nodes.stream().mapToInt(node -> node.x + NODE_WIDTH).max().orElse(VIEW_WIDTH));
        this.contentHeight = Math.max(VIEW_HEIGHT, this.nodes.stream().mapToInt(node -> node.y + NODE_HEIGHT).max().orElse(VIEW_HEIGHT));
    }

    /**
     * Draws the frame, then a tint and a 1-pixel outer outline for the current race or its next
     * races, then the tier icon above terminal nodes, and finally the name on top.
     */
    private void drawNode(class_332 graphics, class_327 font, TreeNode node) {
        graphics.method_25290(RACE_SIDE_PANEL, node.x, node.y, NODE_FRAME_U, NODE_FRAME_V, NODE_FRAME_WIDTH,
                NODE_FRAME_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);

        if (this.isCurrentRace(node)) {
            graphics.method_25294(node.x, node.y, node.x + NODE_WIDTH, node.y + NODE_HEIGHT, COLOR_CURRENT_NODE_TINT);
            graphics.method_49601(node.x - 1, node.y - 1, NODE_WIDTH + 2, NODE_HEIGHT + 2,
                            COLOR_CURRENT_NODE_OUTLINE);
        } else if (this.isCurrentNextRace(node)) {
            graphics.method_25294(node.x, node.y, node.x + NODE_WIDTH, node.y + NODE_HEIGHT, COLOR_NEXT_NODE_TINT);
            graphics.method_49601(node.x - 1, node.y - 1, NODE_WIDTH + 2, NODE_HEIGHT + 2,
                    COLOR_NEXT_NODE_OUTLINE);
        }

        if (node.terminal) {
            graphics.method_25293(RACE_SIDE_PANEL, this.getFinalRaceIconX(node), this.getFinalRaceIconDrawY(node),
                    FINAL_RACE_ICON_WIDTH, FINAL_RACE_ICON_HEIGHT,
                    FINAL_RACE_ICON_U, this.getFinalRaceIconV(node),
                    FINAL_RACE_ICON_SOURCE_WIDTH, this.getFinalRaceIconSourceHeight(node),
                    TEXTURE_WIDTH, TEXTURE_HEIGHT);
        }

        this.drawNodeName(graphics, font, node);
    }

    /**
     * Text can use 63 - 2 * 4 = 55 pixels. A name that fits is centred at y + 2; a wider one is
     * scaled down. A 110-pixel name gets scale 0.5 and is centred vertically using the scaled font
     * height. An empty name draws nothing.
     */
    private void drawNodeName(class_332 graphics, class_327 font, TreeNode node) {
        String name = getRaceName(node.race);
        int textWidth = font.method_1727(name);
        if (textWidth <= 0) {
            return;
        }

        int maxWidth = NODE_WIDTH - NODE_TEXT_PADDING_X * 2;
        if (textWidth <= maxWidth) {
            graphics.method_25300(font, name, node.x + NODE_WIDTH / 2, node.y + 2, COLOR_TEXT);
            return;
        }

        // Names wider than the node are scaled down to fit.
        float textScale = (float) maxWidth / textWidth;
        float x = node.x + NODE_WIDTH / 2.0F;
        float y = node.y + (NODE_HEIGHT - font.field_2000 * textScale) / 2.0F;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x, y, 0.0F);
        graphics.method_51448().method_22905(textScale, textScale, 1.0F);
        graphics.method_51433(font, name, -textWidth / 2, 0, COLOR_TEXT, false);
        graphics.method_51448().method_22909();
    }

    /**
     * Draws an elbow line from the parent's bottom centre down to middleY, across, and down to the
     * child's top, or to its icon for terminal nodes, then a 5-, 3- and 1-pixel arrowhead ending
     * at the target. Between adjacent rows fromY is parentY + 12, toY is parentY + 37, and middleY
     * is parentY + 24.
     */
    private void drawEdge(class_332 graphics, TreeEdge edge, int color) {
        int fromX = edge.parent.x + NODE_WIDTH / 2;
        int fromY = edge.parent.y + NODE_HEIGHT;
        int toX = edge.child.x + NODE_WIDTH / 2;
        int toY = this.getArrowTargetY(edge.child);

        // The first vertical segment is at least 5 pixels long even when the target is close.
        int middleY = fromY + Math.max(5, (toY - fromY) / 2);

        graphics.method_25301(fromX, fromY, middleY, color);
        graphics.method_25292(Math.min(fromX, toX), Math.max(fromX, toX), middleY, color);
        graphics.method_25301(toX, middleY, toY, color);
        graphics.method_25294(toX - 2, toY - 3, toX + 3, toY - 2, color);
        graphics.method_25294(toX - 1, toY - 2, toX + 2, toY - 1, color);
        graphics.method_25294(toX, toY - 1, toX + 1, toY, color);
    }

    /**
     * Terminal nodes have their icon above the frame, so arrows stop at the icon's top, node.y -
     * 9.
     */
    private int getArrowTargetY(TreeNode node) {
        if (node.terminal) {
            return this.getFinalRaceIconDrawY(node);
        }
        return node.y;
    }

    /**
     * Centres the 24-wide icon on the node: node.x + (63 - 24) / 2 = node.x + 19.
     */
    private int getFinalRaceIconX(TreeNode node) {
        return node.x + (NODE_WIDTH - FINAL_RACE_ICON_WIDTH) / 2;
    }

    /**
     * Picks the source V of the icon for the node's tier.
     */
    private int getFinalRaceIconV(TreeNode node) {
        return switch (node.finalIconTier) {
            case IRON -> IRON_FINAL_RACE_ICON_V;
            case GOLD -> GOLD_FINAL_RACE_ICON_V;
            case DIAMOND -> DIAMOND_FINAL_RACE_ICON_V;
        };
    }

    /**
     * Source height for the tier; the draw height stays 12 for all tiers.
     */
    private int getFinalRaceIconSourceHeight(TreeNode node) {
        return switch (node.finalIconTier) {
            case IRON -> IRON_FINAL_RACE_ICON_SOURCE_HEIGHT;
            case GOLD -> GOLD_FINAL_RACE_ICON_SOURCE_HEIGHT;
            case DIAMOND -> DIAMOND_FINAL_RACE_ICON_SOURCE_HEIGHT;
        };
    }

    /**
     * Centres the 12-high icon in its 20-high box, adding 4 to the box top.
     */
    private int getFinalRaceIconDrawY(TreeNode node) {
        return this.getFinalRaceIconBoundsY(node)
                + (FINAL_RACE_ICON_BOUNDS_HEIGHT - FINAL_RACE_ICON_HEIGHT) / 2;
    }

    /**
     * The box top is 20 above the node top, lowered by the 7-pixel offset.
     */
    private int getFinalRaceIconBoundsY(TreeNode node) {
        return node.y - FINAL_RACE_ICON_BOUNDS_HEIGHT + FINAL_RACE_ICON_Y_OFFSET;
    }

    /**
     * Built on first hover and kept until the next rebuild as an immutable copy.
     */
    private List<class_2561> getTooltipLines(TreeNode node, class_327 font) {
        List<class_2561> cached = this.tooltipCache.get(node);
        if (cached != null) {
            return cached;
        }

        List<class_2561> result = List.copyOf(this.buildTooltipLines(node, font));
        this.tooltipCache.put(node, result);
        return result;
    }

    /**
     * Starts with the name and stat lines. Fixed special requirements take precedence over queried
     * ones. Otherwise only a TensuraRace node with a parent queries its requirements from the
     * parent instance and the player. Requirement lines are sorted by text, each prefixed with "->
     * ", and the title is added only if at least one line exists.
     */
    private List<class_2561> buildTooltipLines(TreeNode node, class_327 font) {
        List<class_2561> lines = this.getRaceStatTooltipLines(node);
        List<class_2561> specialRequirementLines = this.getSpecialRequirementLines(node);
        if (!specialRequirementLines.isEmpty()) {
            lines.add(centerTooltipTitle(font, lines, specialRequirementLines));
            lines.addAll(specialRequirementLines);
            return lines;
        }

        // Root nodes have no previous instance, so they never list requirements.
        if (!(node.race instanceof TensuraRace race) || node.previousInstance == null) {
            return lines;
        }

        Map<EvolutionRequirement, Float> requirements;
        try {
            requirements = race.getEvolutionRequirements(node.previousInstance, class_310.method_1551().field_1724);
        } catch (RuntimeException | LinkageError ignored) {
            return lines;
        }
        if (requirements.isEmpty()) {
            return lines;
        }

        List<class_2561> requirementLines = new ArrayList<>();
        List<class_2561> requirementComponents = new ArrayList<>();
        // Only the requirement keys are used; the Float values are ignored, and components that
        // fail or come back null are dropped.
        for (EvolutionRequirement requirement : requirements.keySet()) {
            class_2561 component = this.getRequirementComponent(requirement, node.previousInstance);
            if (component != null) {
                requirementComponents.add(component);
            }
        }
        requirementComponents.sort(Comparator.comparing(class_2561::getString));
        for (class_2561 component : requirementComponents) {
            requirementLines.add(class_2561.method_43470("-> ").method_10852(component));
        }

        if (!requirementLines.isEmpty()) {
            lines.add(centerTooltipTitle(font, lines, requirementLines));
            lines.addAll(requirementLines);
        }
        return lines;
    }

    /**
     * Returns the fixed lines for the two hard-coded edges, or an empty list, which lets the
     * queried requirements be used instead.
     */
    private List<class_2561> getSpecialRequirementLines(TreeNode node) {
        if (isWastelanderToHumanEdge(node)) {
            return List.of(
                    class_2561.method_43470("-> ")
                            .method_10852(class_2561.method_43471(WASTELANDER_TO_HUMAN_ELIXIR_KEY)),
                    class_2561.method_43470("-> ")
                            .method_10852(class_2561.method_43471(WASTELANDER_TO_HUMAN_MINDSCAPE_KEY)),
                    class_2561.method_43470("-> ")
                            .method_10852(class_2561.method_43471(WASTELANDER_TO_HUMAN_MANUAL_KEY))
            );
        }
        if (isAngelToTenguEdge(node)) {
            return List.of(
                    class_2561.method_43470("-> ")
                            .method_10852(class_2561.method_43471(ANGEL_TO_TENGU_KEY))
            );
        }
        return List.of();
    }

    /**
     * Checks the edge by the node's id and its parent's id, so it applies wherever Human is
     * reached directly from Wastelander.
     */
    private boolean isWastelanderToHumanEdge(TreeNode node) {
        return TENSURA_HUMAN.equals(node.raceId)
                && node.previousInstance != null
                && MORTAL_CULTIVATION_WASTELANDER.equals(node.previousInstance.getRaceId());
    }

    /**
     * Tengu under either angel race counts as the special edge; Tengu under any other parent does
     * not.
     */
    private boolean isAngelToTenguEdge(TreeNode node) {
        if (!MYSTICISM_TENGU.equals(node.raceId) || node.previousInstance == null) {
            return false;
        }

        class_2960 previousId = node.previousInstance.getRaceId();
        return MYSTICISM_GREATER_ANGEL.equals(previousId)
                || MYSTICISM_ARCH_ANGEL.equals(previousId);
    }

    /**
     * Dragonoid hides the whole panel and ignores input while it is the player's race.
     */
    private static boolean isHiddenRace(class_2960 id) {
        return MYSTICISM_DRAGONOID.equals(id);
    }

    // Pads the title with spaces so it appears centred over the widest tooltip line.
    private class_2561 centerTooltipTitle(class_327 font, List<class_2561> lines, List<class_2561> requirementLines) {
        class_2561 title = class_2561.method_43471(REQUIREMENTS_TITLE_KEY);
        int maxWidth = font.method_27525(title);
        for (class_2561 line : lines) {
            maxWidth = Math.max(maxWidth, font.method_27525(line));
        }
        for (class_2561 line : requirementLines) {
            maxWidth = Math.max(maxWidth, font.method_27525(line));
        }

        int titleWidth = font.method_27525(title);
        int spaceWidth = Math.max(1, font.method_1727(" "));
        int spaces = Math.max(0, (maxWidth - titleWidth) / (2 * spaceWidth));
        return class_2561.method_43470(" ".repeat(spaces)).method_10852(title);
    }

    /**
     * Returns a mutable list because buildTooltipLines appends to it. Roots (depth 0) show only
     * their name, and deeper nodes add four stat lines, with "-" for any unknown stat.
     */
    private List<class_2561> getRaceStatTooltipLines(TreeNode node) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(node.race.getName());
        if (node.depth > 0) {
            lines.add(class_2561.method_43470("HP: " + node.stats.hpText()));
            lines.add(class_2561.method_43470("EP: " + node.stats.epText()));
            lines.add(class_2561.method_43470("MP: " + node.stats.mpText()));
            lines.add(class_2561.method_43470("SHP: " + node.stats.shpText()));
        }
        return lines;
    }

    /**
     * A requirement that throws is skipped by returning null.
     */
    private class_2561 getRequirementComponent(EvolutionRequirement requirement, ManasRaceInstance previousInstance) {
        try {
            return requirement.getRequirementComponent(previousInstance, class_310.method_1551().field_1724);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Inverts the render transform to get a tree coordinate and returns the first node in nodes
     * order whose frame contains it. Icons above terminal nodes are not hit-tested.
     */
    private TreeNode getHoveredNode(int panelX, int panelY, int mouseX, int mouseY) {
        if (!this.isInsideView(mouseX, mouseY, panelX, panelY)) {
            return null;
        }

        int localX = Math.round((mouseX - panelX - VIEW_X) / this.scale) + this.scrollX;
        int localY = Math.round((mouseY - panelY - VIEW_Y) / this.scale) + this.scrollY;
        for (TreeNode node : this.nodes) {
            if (localX >= node.x && localX < node.x + NODE_WIDTH && localY >= node.y && localY < node.y + NODE_HEIGHT) {
                return node;
            }
        }
        return null;
    }

    /**
     * Half-open rectangle test, so the right and bottom edges count as outside.
     */
    private boolean isInsideView(double mouseX, double mouseY, int panelX, int panelY) {
        int viewX = panelX + VIEW_X;
        int viewY = panelY + VIEW_Y;
        return mouseX >= viewX
                && mouseX < viewX + VIEW_WIDTH
                && mouseY >= viewY
                && mouseY < viewY + VIEW_HEIGHT;
    }

    /**
     * Focuses the current race's node, or the first root if the race is not in the tree. Example
     * at scale 1: a node at x 100 gives scrollX = round(100 + 31.5 - 51) = 81. The caller then
     * clamps it.
     */
    private void centerCurrentRace() {
        TreeNode focus = this.currentNode == null
                ? this.nodes.stream().findFirst().orElse(null)
                : this.currentNode;
        if (focus == null) {
            return;
        }

        this.scrollX = Math.round(focus.x + NODE_WIDTH / 2.0F - VIEW_WIDTH / (2.0F * this.scale));
        this.scrollY = Math.round(focus.y + NODE_HEIGHT / 2.0F - VIEW_HEIGHT / (2.0F * this.scale));
    }

    /**
     * Largest scale that still shows all content, capped at 1. Content 204 wide and 133 tall gives
     * min(0.5, 1) = 0.5.
     */
    private float getMinScale() {
        if (this.contentWidth <= 0 || this.contentHeight <= 0) {
            return 1.0F;
        }
        return Math.min(1.0F, Math.min((float) VIEW_WIDTH / this.contentWidth, (float) VIEW_HEIGHT / this.contentHeight));
    }

    /**
     * Scale is raised first because the scroll limits depend on the visible size at that scale.
     */
    private void clampView() {
        this.scale = Math.max(this.scale, this.getMinScale());
        this.scrollX = this.clampScroll(this.scrollX, this.contentWidth, VIEW_WIDTH);
        this.scrollY = this.clampScroll(this.scrollY, this.contentHeight, VIEW_HEIGHT);
    }

    /**
     * When the content fits in the visible area it is centred with a zero or negative scroll. At
     * scale 0.5 the visible width is 204, so 102 wide content gets scroll -51. Otherwise the
     * scroll is limited to the range 0 to contentSize - visibleSize.
     */
    private int clampScroll(int scroll, int contentSize, int viewSize) {
        float visibleSize = viewSize / this.scale;
        if (contentSize <= visibleSize) {
            return Math.round((contentSize - visibleSize) / 2.0F);
        }
        return Math.max(0, Math.min(scroll, Math.round(contentSize - visibleSize)));
    }

    /**
     * Matches by id, so every node of the current race is highlighted, not only currentNode.
     */
    private boolean isCurrentRace(TreeNode node) {
        return this.currentRaceId != null && this.currentRaceId.equals(node.raceId);
    }

    private boolean isCurrentNextRace(TreeNode node) {
        if (this.currentNode == null || node.raceId == null) {
            return false;
        }

        return this.currentNode.children.stream()
                .anyMatch(child -> node.raceId.equals(child.raceId));
    }

    /**
     * Null ids are never proxies.
     */
    private static boolean isRandomProxyRace(class_2960 id) {
        return id != null && RANDOM_PROXY_RACES.contains(id);
    }

    /**
     * Compares by registry id; a null id on either side makes the races unequal, even with
     * themselves.
     */
    private static boolean sameRace(ManasRace first, ManasRace second) {
        class_2960 firstId = getRaceId(first);
        class_2960 secondId = getRaceId(second);
        return firstId != null && firstId.equals(secondId);
    }

    private static class_2960 getRaceId(ManasRace race) {
        return race == null ? null : race.getRegistryName();
    }

    /**
     * "Unknown" stands in for a missing race or name, so sorting never sees null.
     */
    private static String getRaceName(ManasRace race) {
        class_2561 name = race == null ? null : race.getName();
        return name == null ? "Unknown" : name.getString();
    }

    /**
     * Trims the text and splits at the first colon; an id without a colon gets the "minecraft"
     * namespace. For example, " tensura:human " gives namespace tensura, path human. Ids the
     * constructor rejects become null.
     */
    private static class_2960 parseResourceLocation(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String trimmed = id.trim();
        int separator = trimmed.indexOf(':');
        try {
            if (separator >= 0) {
                return class_2960.method_60655(
                        trimmed.substring(0, separator),
                        trimmed.substring(separator + 1));
            }
            return class_2960.method_60655("minecraft", trimmed);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Stats for a null id are recomputed each time instead of cached.
     */
    private RaceStats getCachedRaceStats(ManasRace race, class_2960 raceId) {
        if (raceId == null) {
            return getRaceStats(race);
        }
        return this.raceStatsCache.computeIfAbsent(raceId, ignored -> getRaceStats(race));
    }

    private void clearCaches() {
        this.nextRaceCache.clear();
        this.previousRaceCache.clear();
        this.defaultEvolutionCache.clear();
        this.reachabilityCache.clear();
        this.raceStatsCache.clear();
        this.tooltipCache.clear();
        this.startingRaceIdsCache = null;
    }

    // Reads base stats reflectively first, falling back to the Tensura race and config APIs.
    private static RaceStats getRaceStats(ManasRace race) {
        if (race == null) {
            return RaceStats.UNKNOWN;
        }

        // Reflective lookups return null when a method is missing or fails. TensuraRace getters
        // and the DefaultRace config fill only the values still missing, with config health added
        // to the base values. EP exists only when both aura and magicule are known.
        Double aura = invokeRangeMax(race, "getBaseAuraRange");
        Double magicule = invokeRangeMax(race, "getBaseMagiculeRange");
        Double hp = invokeDouble(race, "getBaseHealth");
        Double shp = invokeDouble(race, "getBaseSpiritualHealth");
        if (race instanceof TensuraRace tensuraRace) {
            if (aura == null) {
                try {
                    aura = tensuraRace.getMaxBaseAura();
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            if (magicule == null) {
                try {
                    magicule = tensuraRace.getMaxBaseMagicule();
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
        }
        if ((hp == null || shp == null) && race instanceof DefaultRace defaultRace) {
            try {
                RaceConfig.Default config = defaultRace.getDefaultConfig();
                if (config != null) {
                    if (hp == null) {
                        hp = VANILLA_MAX_HEALTH + config.getMaxHealth();
                    }
                    if (shp == null) {
                        shp = VANILLA_MAX_SPIRITUAL_HEALTH + config.getMaxSpiritualHealth();
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        Double ep = aura == null || magicule == null ? null : aura + magicule;

        // Text fields show "-" for unknown values, while the numeric fields use 0 so scoring and
        // comparison still work.
        return new RaceStats(
                formatStat(ep),
                formatStat(magicule),
                formatStat(hp),
                formatStat(shp),
                safeStat(ep),
                safeStat(magicule),
                safeStat(hp),
                safeStat(shp)
        );
    }

    /**
     * Uses the second element of a returned Pair as the range maximum, and only when it is a
     * Number.
     */
    private static Double invokeRangeMax(Object target, String methodName) {
        Object value = invokeNoArg(target, methodName);
        if (value instanceof Pair<?, ?> pair && pair.getSecond() instanceof Number number) {
            return number.doubleValue();
        }
        return null;
    }

    private static Double invokeDouble(Object target, String methodName) {
        Object value = invokeNoArg(target, methodName);
        return value instanceof Number number ? number.doubleValue() : null;
    }

    /**
     * Looks up only public no-argument methods; any lookup or invocation failure yields null.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Rounds to a whole number, then compacts large values with K, M or B. For example, 999 gives
     * "999", 1500 gives "1.5K", 2000 gives "2K" and 1234567 gives "1.2M".
     */
    private static String formatStat(Double value) {
        if (value == null || value.isNaN() || value.isInfinite()) {
            return "-";
        }

        double rounded = Math.round(value);
        double absolute = Math.abs(rounded);
        if (absolute >= 1_000_000_000.0D) {
            return formatCompact(rounded, 1_000_000_000.0D, "B");
        }
        if (absolute >= 1_000_000.0D) {
            return formatCompact(rounded, 1_000_000.0D, "M");
        }
        if (absolute >= 1_000.0D) {
            return formatCompact(rounded, 1_000.0D, "K");
        }
        return Long.toString(Math.round(rounded));
    }

    /**
     * Unknown, NaN and infinite values count as 0.
     */
    private static double safeStat(Double value) {
        return value == null || value.isNaN() || value.isInfinite() ? 0.0D : value;
    }

    private static String formatCompact(double value, double divisor, String suffix) {
        double scaled = value / divisor;
        // Scaled values of 100 or more, or within 0.05 of a whole number, drop the decimal: 150000
        // gives "150K". Locale.ROOT keeps the decimal point independent of the user's locale.
        if (Math.abs(scaled) >= 100.0D || Math.abs(scaled - Math.rint(scaled)) < 0.05D) {
            return Long.toString(Math.round(scaled)) + suffix;
        }
        return String.format(Locale.ROOT, "%.1f%s", scaled, suffix);
    }

    /**
     * Tier is chosen by rank in assignFinalIconTiers; the enum order itself is not used.
     */
    private enum FinalIconTier {
        IRON,
        GOLD,
        DIAMOND
    }

    /**
     * Holds display text and numeric values side by side, so formatting and ranking both use the
     * same lookup.
     */
    private record RaceStats(String epText, String mpText, String hpText, String shpText,
            double ep, double mp, double hp, double shp) {
        private static final RaceStats UNKNOWN = new RaceStats("-", "-", "-", "-", 0.0D, 0.0D, 0.0D, 0.0D);

        /**
         * Double.compare treats equal values, including zeros from missing stats, as the same, so
         * races with all-unknown stats compare equal.
         */
        private boolean hasSameValues(RaceStats other) {
            return Double.compare(this.ep, other.ep) == 0
                    && Double.compare(this.mp, other.mp) == 0
                    && Double.compare(this.hp, other.hp) == 0
                    && Double.compare(this.shp, other.shp) == 0;
        }
    }

    /**
     * Record equality on both ids makes it usable as a cache key.
     */
    private record ReachabilityKey(class_2960 sourceId, class_2960 targetId) {
    }

    /**
     * A mutable layout node; x and y are the frame's top-left corner in tree pixels. It uses
     * identity equality, which tooltipCache relies on.
     */
    private static final class TreeNode {
        private final ManasRace race;
        private final class_2960 raceId;
        /**
         * Instance of the parent race, null for roots; tooltips query requirements against it.
         */
        private final ManasRaceInstance previousInstance;
        private final int depth;
        private final RaceStats stats;
        private final List<TreeNode> children = new ArrayList<>();
        private boolean terminal;
        /**
         * Starts at IRON, and only terminal nodes are re-tiered and drawn with an icon.
         */
        private FinalIconTier finalIconTier = FinalIconTier.IRON;
        private int x;
        private int y;

        private TreeNode(ManasRace race, class_2960 raceId, ManasRaceInstance previousInstance, int depth,
                RaceStats stats) {
            this.race = race;
            this.raceId = raceId;
            this.previousInstance = previousInstance;
            this.depth = depth;
            this.stats = stats;
        }
    }

    /**
     * Directed parent-to-child link, created once per child by flatten.
     */
    private record TreeEdge(TreeNode parent, TreeNode child) {
    }
}
