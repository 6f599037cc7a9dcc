// Stand-in for Minecraft's WalkNodeEvaluator: the rules for walking mobs.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator extends NodeEvaluator {
}
