// Stand-in for the maid host's follow-owner brain task: a maid whose owner walked too far goes back to them.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;

public class MaidFollowOwnerTask implements BehaviorControl<EntityMaid> {
    /** Beyond this distance the maid is teleported next to the owner rather than walking. */
    private static final double TELEPORT_DISTANCE = 12.0D;
    private final float speedModifier;
    private final int startDistance;

    public MaidFollowOwnerTask(float speedModifier, int startDistance) {
        this.speedModifier = speedModifier;
        this.startDistance = startDistance;
    }

    /** One brain step: starts the task when its conditions hold; true when it started. */
    public boolean m_22554_(ServerLevel level, EntityMaid maid, long gameTime) {
        if (!m_6114_(level, maid)) {
            return false;
        }
        m_6735_(level, maid, gameTime);
        return true;
    }

    /** The owner is on foot in this level, the maid is free to follow and the owner is far enough away. */
    protected boolean m_6114_(ServerLevel level, EntityMaid maid) {
        LivingEntity owner = maid.m_269323_();
        return owner != null && owner.m_6084_() && owner.m_9236_() == level && !owner.m_20159_()
                && !maid.isHomeModeEnable() && !maid.isMaidInSittingPose() && maid.m_20270_(owner) > startDistance;
    }

    protected void m_6735_(ServerLevel level, EntityMaid maid, long gameTime) {
        LivingEntity owner = maid.m_269323_();
        if (maid.m_20270_(owner) > TELEPORT_DISTANCE && maid.teleportToOwner(owner)) {
            return;
        }
        maid.m_21573_().m_5624_(owner, speedModifier);
    }
}
