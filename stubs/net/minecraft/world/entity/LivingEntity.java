// Stand-in for Minecraft's LivingEntity: health and attributes, hands, effects, brain, hurting and dying with Forge's events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;

    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Brain<?> brain = new Brain<>();
    private float health;
    private boolean dead;
    private boolean jumping;
    private ItemStack mainHandItem = ItemStack.f_41583_;
    private ItemStack offhandItem = ItemStack.f_41583_;
    private InteractionHand usingHand;
    private int swingTime;
    private float yHeadRot;
    private float yBodyRot;
    private BlockPos sleepingPos;
    /** The player credited with the kill, directly or through a tamed animal; enables experience drops. */
    protected Player lastHurtByPlayer;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    // ---- attributes and health ----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    public int m_21230_() {
        return (int) Math.floor(m_21133_(Attributes.f_22284_));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public void revive() {
        super.revive();
        dead = false;
    }

    @Override
    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    // ---- hands and equipment ----

    public ItemStack m_21205_() {
        return mainHandItem;
    }

    public ItemStack m_21206_() {
        return offhandItem;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHandItem : offhandItem;
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        if (slot == EquipmentSlot.MAINHAND) {
            mainHandItem = value;
        } else {
            offhandItem = value;
        }
    }

    public void m_6674_(InteractionHand hand) {
        swingTime = 6;
    }

    public boolean isSwinging() {
        return swingTime > 0;
    }

    public void m_6672_(InteractionHand hand) {
        if (!getItemInHand(hand).m_41619_() && usingHand == null) {
            usingHand = hand;
        }
    }

    public boolean m_6117_() {
        return usingHand != null;
    }

    public void m_21253_() {
        usingHand = null;
    }

    // ---- rotation, sleeping ----

    @Override
    public void m_5616_(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void m_21250_(BlockPos pos) {
        sleepingPos = pos;
    }

    public void m_5796_() {
        sleepingPos = null;
    }

    public boolean m_5803_() {
        return sleepingPos != null;
    }

    /** Line of sight from eye to eye: false when a non-air block lies in between or the target is elsewhere. */
    public boolean canSee(Entity target) {
        if (target == null || target.m_9236_() != m_9236_()) {
            return false;
        }
        double sx = m_20185_();
        double sy = m_20188_();
        double sz = m_20189_();
        double dx = target.m_20185_() - sx;
        double dy = target.m_20188_() - sy;
        double dz = target.m_20189_() - sz;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length > 128.0D) {
            return false;
        }
        int samples = (int) Math.ceil(length / 0.25D);
        for (int i = 1; i < samples; i++) {
            double t = (double) i / samples;
            if (isSolidAt(sx + dx * t, sy + dy * t, sz + dz * t)) {
                return false;
            }
        }
        return true;
    }

    // ---- brain and effects ----

    public Brain<?> m_6274_() {
        return brain;
    }

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current != null) {
            boolean stronger = effect.getAmplifier() > current.getAmplifier();
            boolean longer = effect.getAmplifier() == current.getAmplifier() && effect.getDuration() > current.getDuration();
            if (!stronger && !longer) {
                return false;
            }
            current.getEffect().removeAttributeModifiers(this);
        }
        activeEffects.put(effect.getEffect(), effect);
        effect.getEffect().addAttributeModifiers(this, effect.getAmplifier());
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> iterator = activeEffects.values().iterator();
        while (iterator.hasNext()) {
            MobEffectInstance instance = iterator.next();
            if (!instance.tick()) {
                instance.getEffect().removeAttributeModifiers(this);
                iterator.remove();
            }
        }
    }

    // ---- combat ----

    /**
     * Forge's order: the hurt event (cancelable, may change the amount), armor, the damage event,
     * then health; at zero health the entity dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (f_19853_ == null || f_19853_.f_46443_ || m_213877_() || dead || health <= 0.0F) {
            return false;
        }
        // During invulnerability, Minecraft still applies the difference when a stronger hit
        // lands. This stub drops every hit while the counter is above 10.
        if (f_19817_ > 10) {
            return false;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof Player player) {
            lastHurtByPlayer = player;
        } else if (attacker instanceof TamableAnimal tamed && tamed.m_21824_() && tamed.m_269323_() instanceof Player owner) {
            lastHurtByPlayer = owner;
        }
        f_19817_ = 20;
        f_20917_ = 10;
        f_20916_ = 10;

        // Forge posts LivingAttackEvent before this event, but this stub does not, so handlers of
        // that event never see these hits. Knockback from the attacker, shields and absorption are
        // also left out here, unlike Minecraft.
        LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurtEvent)) {
            return false;
        }
        float damage = hurtEvent.getAmount();
        if (damage > 0.0F) {
            damage = damageAfterArmor(damage);
            LivingDamageEvent damageEvent = new LivingDamageEvent(this, source, damage);
            if (MinecraftForge.EVENT_BUS.post(damageEvent)) {
                return false;
            }
            damage = damageEvent.getAmount();
            if (damage > 0.0F) {
                m_21153_(health - damage);
            }
        }
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    private float damageAfterArmor(float damage) {
        float armor = m_21230_();
        // This matches Minecraft's armor formula with zero toughness: armor toughness and
        // protection enchantments are ignored here. Example: armor 10 and damage 8 give max(2, 10
        // - 4) = 6, so 8 * (1 - 6/25) = 6.08.
        float reduction = Math.min(20.0F, Math.max(armor / 5.0F, armor - damage / 2.0F));
        return damage * (1.0F - reduction / 25.0F);
    }

    /** Death: the cancelable death event, then drops and experience through their events. */
    protected void die(DamageSource source) {
        if (dead) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        dropDeathLoot(drops);
        LivingDropsEvent dropsEvent = new LivingDropsEvent(this, source, drops);
        if (!MinecraftForge.EVENT_BUS.post(dropsEvent)) {
            for (ItemEntity drop : dropsEvent.getDrops()) {
                f_19853_.m_7967_(drop);
            }
        }
        int reward = experienceReward();
        // In Minecraft, the player's credit for the kill lapses 100 ticks after their last hit.
        // Here lastHurtByPlayer is never cleared, so an old hit still earns experience.
        if (lastHurtByPlayer != null && reward > 0) {
            LivingExperienceDropEvent xpEvent = new LivingExperienceDropEvent(this, lastHurtByPlayer, reward);
            if (!MinecraftForge.EVENT_BUS.post(xpEvent) && xpEvent.getDroppedExperience() > 0) {
                // Minecraft splits the reward into several orbs of set sizes. This stub spawns one
                // orb that holds all of it.
                f_19853_.m_7967_(new ExperienceOrb(f_19853_, m_20185_(), m_20186_(), m_20189_(), xpEvent.getDroppedExperience()));
            }
        }
    }

    /** Items this entity leaves when it dies; none by default. */
    protected void dropDeathLoot(List<ItemEntity> drops) {
    }

    protected int experienceReward() {
        return 0;
    }

    public void m_147240_(double strength, double x, double z) {
        if (strength <= 0.0D) {
            return;
        }
        // Minecraft first scales strength down by the knockback resistance attribute and posts
        // Forge's knockback event. This stub does neither, so resistant entities are pushed at
        // full strength.
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-4D) {
            return;
        }
        Vec3 old = m_20184_();
        double kx = x / length * strength;
        double kz = z / length * strength;
        m_20334_(old.f_82479_ / 2.0D - kx, m_20096_() ? Math.min(0.4D, old.f_82480_ / 2.0D + strength) : old.f_82480_, old.f_82481_ / 2.0D - kz);
        setOnGround(false);
    }

    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof LivingEntity living) {
            attributes.assignValues(living.attributes);
            health = living.health;
            mainHandItem = living.mainHandItem;
            offhandItem = living.offhandItem;
        }
    }

    // ---- ticking ----

    /** Forge posts the living tick event first; cancelling it skips the tick. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (swingTime > 0) {
            swingTime--;
        }
        if (health <= 0.0F) {
            f_20919_++;
            if (f_20919_ >= 20 && !m_213877_()) {
                m_146870_();
            }
            return;
        }
        tickEffects();
        aiStep();
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    /** Movement for one tick, with a jump when asked and standing on something; mobs run their AI before it. */
    protected void aiStep() {
        if (jumping && m_20096_()) {
            Vec3 old = m_20184_();
            m_20334_(old.f_82479_, 0.42D, old.f_82481_);
            setOnGround(false);
        }
        applyMotion(0.08D, 0.98D);
    }
}
