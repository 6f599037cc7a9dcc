// Stand-in for Minecraft's Path: the nodes toward a target, how far along it is and whether it reaches the target.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public void m_77374_() {
        nextNodeIndex++;
    }

    public int m_77398_() {
        return nextNodeIndex;
    }

    public int m_77399_() {
        return nodes.size();
    }

    public BlockPos m_77396_(int index) {
        return nodes.get(index).m_77288_();
    }

    public boolean m_77403_() {
        return reached;
    }

    public BlockPos m_77406_() {
        return target;
    }
}
