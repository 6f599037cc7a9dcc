// Stand-in for Blaze3D's PoseStack: a stack of transform matrices that GuiGraphics applies to recorded positions.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f()));
    }

    public void m_85836_() {
        stack.addLast(new Pose(new Matrix4f(stack.getLast().m_252922_())));
    }

    public void m_85841_(float x, float y, float z) {
        stack.getLast().m_252922_().scale(x, y, z);
    }

    public void m_85849_() {
        stack.removeLast();
    }

    public Pose m_85850_() {
        return stack.getLast();
    }

    /**
     * Holds only the position matrix, while Minecraft's Pose also keeps a normal matrix that
     * scaling updates.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f m_252922_() {
            return pose;
        }
    }
}
