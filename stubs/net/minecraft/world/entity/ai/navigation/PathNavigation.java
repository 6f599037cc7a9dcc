// Stand-in for Minecraft's PathNavigation: straight-line paths of block nodes, followed a step per tick through the move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator = new WalkNodeEvaluator();
    protected Path path;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * A path to the nearest of the targets: one node per block along the straight line. It reaches
     * the target when the target has room to stand in, or when the accuracy allows stopping next to
     * it. Targets beyond the follow range (plus 16) get no path.
     */
    public Path createPath(Set<BlockPos> targets, int accuracy) {
        // Draws a straight line through whatever blocks lie between, while Minecraft's
        // PathNavigation searches around obstacles with its path finder and reuses its current
        // path when that already leads to one of the targets.
        if (targets == null || targets.isEmpty()) {
            return null;
        }
        BlockPos start = mob.m_20183_();
        BlockPos target = null;
        double best = Double.MAX_VALUE;
        for (BlockPos candidate : targets) {
            double distance = distanceSqr(start, candidate);
            if (distance < best) {
                best = distance;
                target = candidate;
            }
        }
        double range = mob.m_21133_(Attributes.f_22277_) + 16.0D;
        if (best > range * range) {
            return null;
        }
        int dx = target.m_123341_() - start.m_123341_();
        int dy = target.m_123342_() - start.m_123342_();
        int dz = target.m_123343_() - start.m_123343_();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            nodes.add(new Node(start.m_123341_() + (int) Math.round(dx * t),
                    start.m_123342_() + (int) Math.round(dy * t),
                    start.m_123343_() + (int) Math.round(dz * t)));
        }
        if (nodes.isEmpty()) {
            nodes.add(new Node(target.m_123341_(), target.m_123342_(), target.m_123343_()));
        }
        boolean reached = accuracy > 0 || hasRoom(target);
        return new Path(nodes, target, reached);
    }

    public boolean moveTo(Path path, double speedModifier) {
        if (path == null || path.m_77399_() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        BlockPos target = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return moveTo(createPath(Set.of(target), 1), speedModifier);
    }

    public boolean m_5624_(Entity entity, double speedModifier) {
        return moveTo(createPath(Set.of(entity.m_20183_()), 1), speedModifier);
    }

    public Path m_26570_() {
        return path;
    }

    public boolean m_26571_() {
        return path == null || path.m_77398_() >= path.m_77399_();
    }

    public void m_26573_() {
        path = null;
    }

    public NodeEvaluator m_26574_() {
        return nodeEvaluator;
    }

    /** Advances past nodes the mob stands on and asks the move control for the next one. */
    public void tick() {
        // Never detects being stuck or re-plans here, while Minecraft's stops a path the mob makes
        // no progress along.
        if (m_26571_()) {
            return;
        }
        double reach = mob.m_20205_() > 0.75F ? mob.m_20205_() / 2.0D : 0.75D - mob.m_20205_() / 2.0D;
        BlockPos node = path.m_77396_(path.m_77398_());
        while (horizontalDistanceSqr(node) < reach * reach) {
            path.m_77374_();
            if (m_26571_()) {
                return;
            }
            node = path.m_77396_(path.m_77398_());
        }
        mob.m_21566_().setWantedPosition(node.m_123341_() + 0.5D, node.m_123342_(), node.m_123343_() + 0.5D, speedModifier);
    }

    private double horizontalDistanceSqr(BlockPos node) {
        double dx = node.m_123341_() + 0.5D - mob.m_20185_();
        double dz = node.m_123343_() + 0.5D - mob.m_20189_();
        return dx * dx + dz * dz;
    }

    private boolean hasRoom(BlockPos pos) {
        return isAir(pos) && isAir(new BlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_()));
    }

    private boolean isAir(BlockPos pos) {
        BlockState state = level == null ? null : level.m_8055_(pos);
        return state == null || state.m_60795_();
    }

    private static double distanceSqr(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dy = a.m_123342_() - b.m_123342_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }
}
