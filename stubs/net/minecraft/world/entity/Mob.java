// Stand-in for Minecraft's Mob: target, navigation and move/look/jump controls, walk-target memory, persistence.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    /** Set for mobs that must never despawn. */
    private boolean f_21353_;
    protected int xpReward;
    protected final MoveControl moveControl;
    protected final LookControl lookControl;
    protected final JumpControl jumpControl;
    protected final PathNavigation navigation;
    private LivingEntity target;
    private WalkTarget followedWalkTarget;
    private Path walkTargetPath;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public JumpControl m_21569_() {
        return jumpControl;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21530_() {
        f_21353_ = true;
    }

    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof Mob mob) {
            f_21353_ = mob.f_21353_;
        }
    }

    /** Within reach for a melee hit: twice the mob's width, squared, plus the target's width. */
    public boolean m_217066_(LivingEntity target) {
        double reach = m_20205_() * 2.0D;
        double dx = target.m_20185_() - m_20185_();
        double dy = target.m_20186_() - m_20186_();
        double dz = target.m_20189_() - m_20189_();
        return dx * dx + dy * dy + dz * dz <= reach * reach + target.m_20205_();
    }

    /** A melee hit with the attack damage attribute. */
    public boolean m_7327_(Entity target) {
        // Minecraft adds the held item's enchantment damage bonus, attack knockback and fire
        // aspect to a mob's hit. This stub uses the attack damage attribute alone.
        float damage = (float) m_21133_(Attributes.f_22281_);
        return target.m_6469_(m_269291_().m_269333_(this), damage);
    }

    @Override
    protected void aiStep() {
        if (f_19853_ != null && !f_19853_.f_46443_) {
            serverAiStep();
        }
        super.aiStep();
    }

    /** Walk-target memory first, then navigation and the controls. */
    protected void serverAiStep() {
        // In Minecraft, walk targets are followed only by brain behaviours, and mobs also run
        // their goal selectors here. This stub has every mob follow the walk-target memory and
        // runs no goals.
        followWalkTarget();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    /** Walks to the brain's walk target and forgets it on arrival, as the walk-target behaviour does. */
    private void followWalkTarget() {
        Optional<WalkTarget> memory = m_6274_().getMemory(MemoryModuleType.f_26370_);
        if (memory.isEmpty()) {
            if (walkTargetPath != null && navigation.m_26570_() == walkTargetPath) {
                navigation.m_26573_();
            }
            followedWalkTarget = null;
            walkTargetPath = null;
            return;
        }
        WalkTarget walk = memory.get();
        Vec3 goal = walk.getTarget();
        double dx = goal.f_82479_ - m_20185_();
        double dz = goal.f_82481_ - m_20189_();
        double close = Math.max(0.5D, walk.getCloseEnoughDist());
        if (dx * dx + dz * dz <= close * close) {
            m_6274_().m_21936_(MemoryModuleType.f_26370_);
            if (navigation.m_26570_() == walkTargetPath) {
                navigation.m_26573_();
            }
            followedWalkTarget = null;
            walkTargetPath = null;
            return;
        }
        if (walk != followedWalkTarget || navigation.m_26570_() != walkTargetPath) {
            followedWalkTarget = walk;
            navigation.m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, walk.getSpeedModifier());
            walkTargetPath = navigation.m_26570_();
        }
    }

    /** Mobs drop what they hold. */
    @Override
    protected void dropDeathLoot(List<ItemEntity> drops) {
        // Minecraft drops each held item only by chance (0.085 unless set) and adds the loot
        // table. This stub always drops copies of both non-empty hand stacks and nothing else.
        for (ItemStack stack : new ItemStack[] {m_21205_(), m_21206_()}) {
            if (!stack.m_41619_()) {
                drops.add(new ItemEntity(f_19853_, m_20185_(), m_20186_(), m_20189_(), stack.m_41777_()));
            }
        }
    }

    @Override
    protected int experienceReward() {
        return xpReward;
    }
}
