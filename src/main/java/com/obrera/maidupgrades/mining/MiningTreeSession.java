/*
 * Caches, per maid, the trunk blocks of one connected tree so that later targets come from that
 * tree instead of a fresh world search. findNextOrNearest first takes a reachable node from a
 * cached session with the same level and query. If nodes remain but none is reachable, it returns
 * null. Once the cache is empty it falls back to MiningV2FixSupport.findNearestVisible, and when
 * that hit is a trunk it runs a bounded flood fill to cache the rest of the tree. The session map
 * is guarded by its own lock, each session's node list by that session's monitor, and status
 * strings are written to the maid's persistent data.
 */
package com.obrera.maidupgrades.mining;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 按女仆缓存“同一棵连通树”已发现的树干方块。
 *
 * <p>找到最近的树干目标后，在其周围有界范围内按 26 邻域扫描连通的树干，
 * 之后优先从缓存中取下一个可到达的树干；缓存节点失效或多次不可达时被淘汰。</p>
 */
public final class MiningTreeSession {
    /** 扫描方块数硬上限，防止误扫成大片森林。 */
    private static final int MAX_CLUSTER_BLOCKS = 96;
    /**
     * Limits are measured from the starting block: 7 blocks each way on x and z, and 24 blocks
     * down and up.
     */
    private static final int MAX_HORIZONTAL_SPAN = 7;
    private static final int MAX_DOWNWARD_SPAN = 24;
    private static final int MAX_UPWARD_SPAN = 24;
    /**
     * At most 8 valid nodes are checked for reachability per call, which bounds the cost of a
     * tick.
     */
    private static final int MAX_REACH_TESTS_PER_TICK = 8;
    /**
     * A node is dropped after its third failed reachability test.
     */
    private static final int MAX_FAILED_TESTS = 3;

    /**
     * Weak keys let a session disappear with its maid object. The map itself is not synchronized,
     * so all access goes through the SESSIONS lock.
     */
    private static final Map<Object, Session> SESSIONS = new WeakHashMap<>();

    private MiningTreeSession() {}

    public static int[] findNextOrNearest(Object support, Object level, String query, Object failureSource) {
        if (support == null || level == null || query == null || query.isBlank()) {
            return MiningV2FixSupport.findNearestVisible(support, level, query, failureSource);
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(support);
            // The level is compared by identity and the query by equality; a change in either
            // discards the cached tree.
            if (session != null && !session.matches(level, query)) {
                SESSIONS.remove(support);
                session = null;
            }
        }
        if (session != null) {
            int[] queued = takeReachableQueuedTarget(support, level, query, session);
            if (queued != null) {
                putStatus(support, "tree_session_next_connected_log");
                return queued;
            }
            // 缓存仍有候选但本批都不可达：返回无目标，不立即重新扫描整棵树。
            if (session.hasCandidates()) {
                putStatus(support, "tree_session_rechecking_connected_logs");
                return null;
            }
            synchronized (SESSIONS) { SESSIONS.remove(support); }
        }

        int[] nearest = MiningV2FixSupport.findNearestVisible(support, level, query, failureSource);
        // Results that are not trunks are returned directly and never start a tree session.
        if (nearest == null || nearest.length < 3
                || !isTrunkAt(level, nearest[0], nearest[1], nearest[2])) {
            return nearest;
        }
        Session discovered = discoverConnectedTree(level, query, nearest[0], nearest[1], nearest[2]);
        if (discovered != null && discovered.hasCandidates()) {
            // The start block is returned by this call, so it is removed from the cache. The
            // session is stored only if other blocks remain.
            discovered.remove(nearest[0], nearest[1], nearest[2]);
            if (discovered.hasCandidates()) {
                synchronized (SESSIONS) { SESSIONS.put(support, discovered); }
                putStatus(support, "tree_session_cluster_cached");
            }
        }
        return nearest;
    }

    public static void clear(Object support) {
        if (support == null) return;
        synchronized (SESSIONS) { SESSIONS.remove(support); }
    }

    /**
     * Makes at most one pass over the list, because attempts is its starting size. Nodes that are
     * no longer the requested trunk are removed without using up the test budget. Unreachable
     * nodes move to the back with one more failure. A reachable node is returned and not re-added,
     * so it leaves the queue.
     */
    private static int[] takeReachableQueuedTarget(Object support, Object level, String query, Session session) {
        int tested = 0;
        synchronized (session) {
            int attempts = session.nodes.size();
            while (attempts-- > 0 && tested < MAX_REACH_TESTS_PER_TICK && !session.nodes.isEmpty()) {
                Node node = session.nodes.remove(0);
                // 方块可能已被破坏或替换；不再是所请求的树干时丢弃该缓存节点。
                if (!isRequestedTrunk(level, query, node.x, node.y, node.z)) continue;
                tested++;
                if (MiningApproachCoordinator.prepareReachableTarget(support, node.x, node.y, node.z)) {
                    return new int[]{node.x, node.y, node.z};
                }
                node.failedTests++;
                if (node.failedTests < MAX_FAILED_TESTS) session.nodes.add(node);
            }
            return null;
        }
    }

    /**
     * Breadth-first search over all 26 neighbours. A block is marked visited when it is taken from
     * the queue, so it may be queued twice, and the later copy is skipped. Neighbours are queued
     * without a trunk check, which happens when they are dequeued. The search stops once 96 trunks
     * are found.
     */
    private static Session discoverConnectedTree(Object level, String query, int startX, int startY, int startZ) {
        if (!isRequestedTrunk(level, query, startX, startY, startZ)) return null;
        ArrayDeque<Node> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        List<Node> discovered = new ArrayList<>();
        queue.addLast(new Node(startX, startY, startZ));
        while (!queue.isEmpty() && discovered.size() < MAX_CLUSTER_BLOCKS) {
            Node current = queue.removeFirst();
            if (!visited.add(pack(current.x, current.y, current.z))) continue;
            if (!insideBounds(current.x, current.y, current.z, startX, startY, startZ)
                    || !isRequestedTrunk(level, query, current.x, current.y, current.z)) continue;
            discovered.add(current);
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                int nx = current.x + dx;
                int ny = current.y + dy;
                int nz = current.z + dz;
                if (insideBounds(nx, ny, nz, startX, startY, startZ)
                        && !visited.contains(pack(nx, ny, nz))) {
                    queue.addLast(new Node(nx, ny, nz));
                }
            }
        }
        // A lone block gives nothing to cache, so no session is created.
        if (discovered.size() <= 1) return null;
        // 从低到高，同高度按距起点的水平距离由近到远排序。
        discovered.sort(Comparator.<Node>comparingInt(n -> n.y)
                .thenComparingInt(n -> horizontalDistanceSq(n.x, n.z, startX, startZ))
                .thenComparingInt(n -> n.x)
                .thenComparingInt(n -> n.z));
        // The session takes ownership of this sorted list, and takeReachableQueuedTarget consumes
        // it from the front, lowest blocks first.
        return new Session(level, query, discovered);
    }

    private static boolean insideBounds(int x, int y, int z, int cx, int cy, int cz) {
        return Math.abs(x - cx) <= MAX_HORIZONTAL_SPAN
                && Math.abs(z - cz) <= MAX_HORIZONTAL_SPAN
                && y >= cy - MAX_DOWNWARD_SPAN
                && y <= cy + MAX_UPWARD_SPAN;
    }

    /**
     * Both must hold: the block matches the query and its ID looks like a trunk. Any exception
     * counts as not a trunk.
     */
    private static boolean isRequestedTrunk(Object level, String query, int x, int y, int z) {
        try {
            return FlexibleMiningQuery.isRequestedAt(level, x, y, z, query)
                    && isTrunkAt(level, x, y, z);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Checks only the block ID, not the query; it is used on the nearest hit, which came from the
     * query search.
     */
    private static boolean isTrunkAt(Object level, int x, int y, int z) {
        try {
            Object pos = MaidReflectionHelper.newBlockPos(x, y, z);
            Object state = MaidReflectionHelper.invokeFirst(level, new String[]{"getBlockState", "m_8055_"}, pos);
            String id = MiningLegacyBridge.blockId(state);
            return isTrunkId(id);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * 按方块 ID 的后缀或路径判断是否为树干类方块。
     */
    static boolean isTrunkId(String id) {
        // Example: "minecraft:oak_log" matches "_log", "minecraft:stripped_oak_wood" matches
        // "_wood", and an ID containing "/logs/" matches by path.
        if (id == null || id.isBlank()) return false;
        String lower = id.toLowerCase(Locale.ROOT);
        return lower.endsWith("_log") || lower.endsWith(":log")
                || lower.endsWith("_wood") || lower.endsWith(":wood")
                || lower.endsWith("_stem") || lower.endsWith(":stem")
                || lower.endsWith("_hyphae") || lower.endsWith(":hyphae")
                || lower.endsWith("_trunk") || lower.endsWith(":trunk")
                || lower.contains("/logs/") || lower.contains("/trunks/");
    }

    private static Object blockData(Object support) {
        try { return MaidReflectionHelper.persistent(support); } catch (Throwable ignored) { return null; }
    }

    /**
     * Failures are swallowed; a missing status never interrupts targeting.
     */
    private static void putStatus(Object support, String status) {
        try {
            Object data = blockData(support);
            if (data != null) MaidReflectionHelper.putString(data, "MaidUpgradesBreakBlocks_Status", status);
        } catch (Throwable ignored) {}
    }

    private static int horizontalDistanceSq(int ax, int az, int bx, int bz) {
        int dx = ax - bx;
        int dz = az - bz;
        return dx * dx + dz * dz;
    }

    /**
     * Packs x into bits 38–63, z into bits 12–37 and y into bits 0–11. Masking keeps negatives in
     * range; for example, x = -1 becomes 0x3FFFFFF.
     */
    private static long pack(int x, int y, int z) {
        return (((long) x) & 0x3FFFFFFL) << 38
                | (((long) z) & 0x3FFFFFFL) << 12
                | (((long) y) & 0xFFFL);
    }

    /**
     * A cached tree: the level and query it was built for, plus the remaining candidate nodes in
     * order.
     */
    private static final class Session {
        final Object level;
        final String query;
        final List<Node> nodes;

        Session(Object level, String query, List<Node> nodes) {
            this.level = level;
            this.query = query;
            this.nodes = nodes;
        }

        boolean matches(Object otherLevel, String otherQuery) {
            return level == otherLevel && query.equals(otherQuery);
        }

        synchronized boolean hasCandidates() { return !nodes.isEmpty(); }

        synchronized void remove(int x, int y, int z) {
            nodes.removeIf(node -> node.x == x && node.y == y && node.z == z);
        }
    }

    /**
     * A candidate block; failedTests is changed only while holding the owning session's lock.
     */
    private static final class Node {
        final int x;
        final int y;
        final int z;
        int failedTests;

        Node(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
