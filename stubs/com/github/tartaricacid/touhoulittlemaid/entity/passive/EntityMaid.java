// Stand-in for the maid host's maid entity: owner, task, inventories, experience, favorability, home mode and pickup.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.api.task.IAttackTask;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidCrossbowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidFollowOwnerTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidFollowOwnerVehicleTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidHealSelfTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskBowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskCrossbowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.inventory.handler.MaidHandsInvWrapper;
import com.github.tartaricacid.touhoulittlemaid.inventory.handler.MaidItemHandler;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

public class EntityMaid extends TamableAnimal {
    private static final int BACKPACK_SLOTS = 24;
    private static final int BAUBLE_SLOTS = 9;
    private static final int MELEE_COOLDOWN = 20;
    private static final int BOW_DRAW_TICKS = 20;
    private static final double BOW_RANGE = 16.0D;

    /** True while a player has the maid's container open. */
    public boolean guiOpening;

    private final MaidItemHandler maidInv = new MaidItemHandler(BACKPACK_SLOTS);
    private final MaidItemHandler maidBauble = new MaidItemHandler(BAUBLE_SLOTS);
    private final MaidHandsInvWrapper handsInv = new MaidHandsInvWrapper(this);
    private final FavorabilityManager favorabilityManager = new FavorabilityManager(this);
    private final ChatBubbleManager chatBubbleManager = new ChatBubbleManager();
    private final MaidAIChatManager aiChatManager = new MaidAIChatManager(this);
    private MaidSchedulePos schedulePos;
    private IMaidTask task = TaskManager.getIdleTask();
    private int experience;
    private int favorability;
    private boolean homeModeEnable;
    private boolean struckByLightning;
    private BlockPos restrictCenter;
    private int restrictRadius = -1;
    private int attackCooldown;
    private int bowDrawTicks;
    private boolean chargingCrossbow;
    private final MaidHealSelfTask healSelfTask = new MaidHealSelfTask();
    private final MaidFollowOwnerTask followOwnerTask = new MaidFollowOwnerTask(1.0F, 5);
    private final MaidFollowOwnerVehicleTask followOwnerVehicleTask = new MaidFollowOwnerVehicleTask(1.0F, 5);
    private final MaidCrossbowAttack crossbowAttack = new MaidCrossbowAttack();

    public EntityMaid(EntityType<? extends EntityMaid> type, Level level) {
        super(type, level);
    }

    // ---- task ----

    public IMaidTask getTask() {
        return task;
    }

    public void setTask(IMaidTask task) {
        this.task = task == null ? TaskManager.getIdleTask() : task;
    }

    // ---- inventories ----

    /** Hands and backpack together; with handsFirst the hand slots come before the backpack. */
    public CombinedInvWrapper getAvailableInv(boolean handsFirst) {
        return handsFirst ? new CombinedInvWrapper(handsInv, maidInv) : new CombinedInvWrapper(maidInv, handsInv);
    }

    public CombinedInvWrapper getAvailableBackpackInv() {
        return new CombinedInvWrapper(maidInv);
    }

    public MaidItemHandler getMaidBauble() {
        return maidBauble;
    }

    // ---- experience and favorability ----

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = Math.max(0, experience);
    }

    public int getFavorability() {
        return favorability;
    }

    public void setFavorability(int favorability) {
        this.favorability = Math.max(0, favorability);
    }

    public FavorabilityManager getFavorabilityManager() {
        return favorabilityManager;
    }

    // ---- chat ----

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }

    public MaidAIChatManager getAiChatManager() {
        return aiChatManager;
    }

    // ---- schedule, home mode and restriction ----

    public MaidSchedulePos getSchedulePos() {
        if (schedulePos == null) {
            schedulePos = new MaidSchedulePos(m_20183_(), dimensionId());
        }
        return schedulePos;
    }

    /** The schedule's activity for the time of day: rest at night, work by day. */
    public Activity getScheduleDetail() {
        long dayTime = m_9236_().m_46467_() % 24000L;
        return dayTime >= 12000L ? Activity.f_37982_ : Activity.f_37980_;
    }

    public boolean isHomeModeEnable() {
        return homeModeEnable;
    }

    public void setHomeModeEnable(boolean enable) {
        this.homeModeEnable = enable;
        if (enable) {
            getSchedulePos().restrictTo(this);
        } else {
            m_21446_(BlockPos.f_121853_, -1);
        }
    }

    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public BlockPos m_21447_() {
        return restrictCenter;
    }

    /** Whether the maid is held within a radius of its home. */
    public boolean m_21536_() {
        return restrictRadius >= 0 && restrictCenter != null;
    }

    public boolean m_21444_(BlockPos pos) {
        if (!m_21536_()) {
            return true;
        }
        return restrictCenter.m_123331_(pos) < (double) (restrictRadius * restrictRadius);
    }

    /** A maid struck by lightning keeps extra health for good. */
    public boolean isStruckByLightning() {
        return struckByLightning;
    }

    public boolean isMaidInSittingPose() {
        return m_21825_();
    }

    ResourceLocation dimensionId() {
        return m_9236_().m_46472_().m_135782_();
    }

    // ---- owner ----

    /** Moves the maid to a free spot beside its owner; false when home mode keeps it in place. */
    public boolean teleportToOwner(LivingEntity owner) {
        if (owner == null || isHomeModeEnable() || owner.m_9236_() != m_9236_()) {
            return false;
        }
        BlockPos feet = owner.m_20183_();
        // Unlike the game's follow-owner teleport, which tries up to ten random spots within three
        // blocks and a block up or down and rejects spots such as leaves or water, this tries only
        // the four spots beside the owner's feet at their height, needing air there and anything
        // that is not air below, so water or lava below passes.
        for (int[] offset : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            BlockPos spot = new BlockPos(feet.m_123341_() + offset[0], feet.m_123342_(), feet.m_123343_() + offset[1]);
            BlockPos below = new BlockPos(spot.m_123341_(), spot.m_123342_() - 1, spot.m_123343_());
            if (m_9236_().m_8055_(spot).m_60795_() && !m_9236_().m_8055_(below).m_60795_()) {
                m_21573_().m_26573_();
                m_6034_(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D);
                return true;
            }
        }
        return false;
    }

    /** Line of sight from the maid's eyes to the target's, blocked by any non-air block between. */
    public boolean canSee(Entity target) {
        if (target == null || target.m_9236_() != m_9236_()) {
            return false;
        }
        double dx = target.m_20185_() - m_20185_();
        double dy = target.m_20188_() - m_20188_();
        double dz = target.m_20189_() - m_20189_();
        // Four sample points per block, with both ends skipped: 5 blocks apart gives 20 steps and
        // 19 points checked. Any non-air block, even grass or flowers, blocks sight, unlike the
        // game's line-of-sight check, which traces against collision shapes.
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0D);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos pos = new BlockPos((int) Math.floor(m_20185_() + dx * t), (int) Math.floor(m_20188_() + dy * t),
                    (int) Math.floor(m_20189_() + dz * t));
            if (!m_9236_().m_8055_(pos).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    public boolean canPathReach(Entity target) {
        // No path is searched: only the home restriction and a height difference of at most one
        // block decide, so a target behind a wall counts as reachable.
        return target != null && target.m_9236_() == m_9236_() && m_21444_(target.m_20183_())
                && Math.abs(target.m_20186_() - m_20186_()) <= 1.0D;
    }

    // ---- blocks ----

    public boolean canDestroyBlock(BlockPos pos) {
        BlockState state = m_9236_().m_8055_(pos);
        return !state.m_60795_() && state.m_60800_(m_9236_(), pos) >= 0.0F && m_21444_(pos);
    }

    public boolean destroyBlock(BlockPos pos) {
        return destroyBlock(pos, true);
    }

    /** Removes the block; with dropBlock its item is dropped in the world. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        Level level = m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || !canDestroyBlock(pos)) {
            return false;
        }
        // Removes the block without the break sound or particles, and the drop below is one item
        // of the block itself rather than its loot-table drops as in the game's own block
        // breaking.
        level.m_7471_(pos, false);
        if (dropBlock) {
            ItemStack drop = new ItemStack(state.m_60734_(), 1);
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, drop));
        }
        return true;
    }

    public boolean canPlaceBlock(BlockPos pos) {
        return m_9236_().m_8055_(pos).m_247087_() && m_21444_(pos);
    }

    /** Places one block of the stack's item at the position, taking it from the stack. */
    public boolean placeItemBlock(BlockPos pos, ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem blockItem) || !canPlaceBlock(pos)) {
            return false;
        }
        // Sets the block's default state directly, so facing and other placement-dependent
        // properties, the place sound and the block item's placement hooks are skipped, unlike
        // placing through the game's block item.
        m_9236_().m_7731_(pos, blockItem.m_40614_().m_49966_(), 3);
        stack.m_41774_(1);
        return true;
    }

    /**
     * Puts the block's drop into the maid's backpack; what does not fit falls at the block. A block
     * that needs a proper tool drops nothing when mined with the wrong one.
     */
    public void dropResourcesToMaidInv(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
                                       EntityMaid maid, ItemStack tool) {
        if (state.m_60834_() && (tool == null || !tool.m_41735_(state))) {
            return;
        }
        // Always one item of the block itself: the block's loot table and the tool's Fortune or
        // Silk Touch play no part, unlike the game's block drops.
        ItemStack drop = new ItemStack(state.m_60734_(), 1);
        ItemStack rest = ItemHandlerHelper.insertItemStacked(maid.getAvailableBackpackInv(), drop, false);
        if (!rest.m_41619_()) {
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, rest));
        }
    }

    /** Takes over a maid's own state when it replaces that maid, as after a change of level. */
    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof EntityMaid maid) {
            copySlots(maid.maidInv, maidInv);
            copySlots(maid.maidBauble, maidBauble);
            task = maid.task;
            experience = maid.experience;
            favorability = maid.favorability;
            homeModeEnable = maid.homeModeEnable;
            struckByLightning = maid.struckByLightning;
            schedulePos = maid.schedulePos;
            restrictCenter = maid.restrictCenter;
            restrictRadius = maid.restrictRadius;
            aiChatManager.chatLanguage = maid.aiChatManager.chatLanguage;
            aiChatManager.ttsLanguage = maid.aiChatManager.ttsLanguage;
        }
    }

    private static void copySlots(MaidItemHandler from, MaidItemHandler to) {
        for (int slot = 0; slot < from.getSlots(); slot++) {
            to.setStackInSlot(slot, from.getStackInSlot(slot).m_41777_());
        }
    }

    // ---- pickup ----

    /** Takes as much of the item entity's stack as fits; true when anything was taken. */
    public boolean pickupItem(ItemEntity entity, boolean simulate) {
        ItemStack stack = entity.m_32055_();
        if (stack.m_41619_()) {
            return false;
        }
        CombinedInvWrapper inv = getAvailableInv(false);
        ItemStack rest = ItemHandlerHelper.insertItemStacked(inv, stack.m_41777_(), simulate);
        if (rest.m_41613_() == stack.m_41613_()) {
            return false;
        }
        if (!simulate) {
            if (rest.m_41619_()) {
                entity.m_146870_();
            } else {
                entity.m_32039_(rest);
            }
        }
        return true;
    }

    /** Takes an arrow stuck nearby back into the backpack. */
    public boolean pickupArrow(AbstractArrow arrow, boolean simulate) {
        ItemStack stack = arrow.m_7941_();
        ItemStack rest = ItemHandlerHelper.insertItemStacked(getAvailableBackpackInv(), stack, simulate);
        if (!rest.m_41619_()) {
            return false;
        }
        if (!simulate) {
            arrow.m_146870_();
        }
        return true;
    }

    public void pickupXPOrb(ExperienceOrb orb) {
        setExperience(getExperience() + orb.m_20801_());
        orb.m_146870_();
    }

    // ---- combat ----

    /** Hits the target with the held weapon; a sword also sweeps around it. */
    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && m_21205_().canPerformAction(ToolActions.SWORD_SWEEP)) {
            doSweepHurt(target);
        }
        return hit;
    }

    /** The maid's own sweep: hurts the other living entities around the struck target, sparing friends. */
    public void doSweepHurt(Entity target) {
        // A flat half of attack damage plus one; the game's player sweep scales by the Sweeping
        // Edge ratio instead and knocks hit entities back, which never happens here.
        float damage = 1.0F + (float) m_21133_(Attributes.f_22281_) * 0.5F;
        for (LivingEntity other : m_9236_().m_45976_(LivingEntity.class,
                favorabilityManager.getSweepRange(target, favorability))) {
            if (other != this && other != target && !m_7307_(other) && !(other instanceof Player)) {
                other.m_6469_(m_269291_().m_269333_(this), damage);
            }
        }
        spawnSweepAttackParticle();
    }

    /** Marks the maid as drawing a crossbow. */
    public void m_6136_(boolean charging) {
        // Only stored in a field that nothing here reads, so no charging pose reaches clients,
        // unlike the game's own crossbow mobs, which keep this flag in synced entity data.
        this.chargingCrossbow = charging;
    }

    /** Particles are a client matter; on the server nothing is sent. */
    public void spawnSweepAttackParticle() {
    }

    /** Each worn bauble may save her first; otherwise she dies. */
    @Override
    protected void die(DamageSource source) {
        for (int slot = 0; slot < maidBauble.getSlots(); slot++) {
            ItemStack stack = maidBauble.getStackInSlot(slot);
            IMaidBauble bauble = BaubleManager.getBauble(stack);
            if (bauble != null && bauble.onDeath(this, stack, source)) {
                return;
            }
        }
        super.die(source);
    }

    // ---- ticking ----

    /** One game tick of the maid. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        chatBubbleManager.tick();
    }

    /** The mob's server step, with the maid's own step ahead of walking and navigation. */
    @Override
    protected void serverAiStep() {
        m_8024_();
        super.serverAiStep();
    }

    /**
     * The maid's own server step: pickup, self-healing, keeping to its home, following its
     * owner, and fighting as its task says.
     */
    public void m_8024_() {
        pickupNearby();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long time = level.m_46467_();
        healSelfTask.m_22554_(level, this, time);
        if (m_21536_() && !m_21444_(m_20183_())) {
            m_21573_().m_26519_(restrictCenter.m_123341_() + 0.5D, restrictCenter.m_123342_(),
                    restrictCenter.m_123343_() + 0.5D, 1.0D);
            return;
        }
        LivingEntity target = m_5448_();
        if (target != null && !target.m_6084_()) {
            m_6710_(null);
            target = null;
        }
        if (target != null && task instanceof IAttackTask) {
            fight(level, target, time);
        } else if (!followOwnerTask.m_22554_(level, this, time)) {
            followOwnerVehicleTask.m_22554_(level, this, time);
        }
    }

    private void fight(ServerLevel level, LivingEntity target, long time) {
        if (task instanceof TaskCrossbowAttack) {
            crossbowAttack.m_22554_(level, this, time);
        } else if (task instanceof TaskBowAttack bowTask) {
            drawAndShoot(bowTask, target);
        } else {
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            if (!m_217066_(target)) {
                m_21573_().m_5624_(target, 1.0D);
            } else if (attackCooldown == 0) {
                m_6674_(InteractionHand.MAIN_HAND);
                m_7327_(target);
                attackCooldown = MELEE_COOLDOWN;
            }
        }
    }

    /** Draws the held bow while the target is in range and in sight, and shoots at full draw. */
    private void drawAndShoot(TaskBowAttack bowTask, LivingEntity target) {
        if (!bowTask.isWeapon(this, m_21205_()) || m_20270_(target) > BOW_RANGE || !canSee(target)) {
            if (bowDrawTicks > 0) {
                m_21253_();
                bowDrawTicks = 0;
            }
            return;
        }
        if (bowDrawTicks++ == 0) {
            m_6672_(InteractionHand.MAIN_HAND);
        }
        if (bowDrawTicks >= BOW_DRAW_TICKS) {
            m_21253_();
            bowTask.performRangedAttack(this, target, 1.0F);
            bowDrawTicks = 0;
        }
    }

    private void pickupNearby() {
        AABB reach = m_20191_().m_82377_(1.0D, 0.5D, 1.0D);
        for (ItemEntity item : m_9236_().m_45976_(ItemEntity.class, reach)) {
            pickupItem(item, false);
        }
        for (ExperienceOrb orb : m_9236_().m_45976_(ExperienceOrb.class, reach)) {
            pickupXPOrb(orb);
        }
        for (AbstractArrow arrow : m_9236_().m_45976_(AbstractArrow.class, reach)) {
            Vec3 motion = arrow.m_20184_();
            boolean stopped = motion.f_82479_ == 0.0D && motion.f_82480_ == 0.0D && motion.f_82481_ == 0.0D;
            // Her own arrow only once it comes back toward her (a returning weapon), not as it leaves.
            boolean returning = arrow.m_19749_() == this && arrow.f_19797_ > 0 && motion.f_82479_ * (m_20185_() - arrow.m_20185_())
                    + motion.f_82481_ * (m_20189_() - arrow.m_20189_()) > 0.0D;
            if (stopped || returning) {
                pickupArrow(arrow, false);
            }
        }
    }
}
