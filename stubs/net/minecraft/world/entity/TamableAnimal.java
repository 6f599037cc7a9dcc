// Stand-in for Minecraft's TamableAnimal: owner UUID, tame flag, sitting, and alliance with the owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Keeps owner, tame and sitting state in plain fields and treats a tame animal as allied with its
 * owner and the owner's allies.
 */
public abstract class TamableAnimal extends Animal {
    private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public UUID m_21805_() {
        return ownerUUID;
    }

    public void m_21816_(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean m_21824_() {
        return tame;
    }

    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    /** The owner when it is a player in the same level. */
    public LivingEntity m_269323_() {
        return ownerUUID == null || f_19853_ == null ? null : f_19853_.m_46003_(ownerUUID);
    }

    /**
     * A null entity gives false even with no owner, unlike Minecraft, which compares directly.
     */
    public boolean m_21830_(LivingEntity entity) {
        return entity != null && entity == m_269323_();
    }

    public void m_21839_(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    public void m_21837_(boolean inSittingPose) {
        this.inSittingPose = inSittingPose;
    }

    public boolean m_21825_() {
        return inSittingPose;
    }

    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof TamableAnimal animal) {
            ownerUUID = animal.ownerUUID;
            tame = animal.tame;
            orderedToSit = animal.orderedToSit;
            inSittingPose = animal.inSittingPose;
        }
    }

    @Override
    public boolean m_7307_(Entity other) {
        if (tame) {
            LivingEntity owner = m_269323_();
            if (other == owner) {
                return true;
            }
            if (owner != null) {
                return owner.m_7307_(other);
            }
        }
        return super.m_7307_(other);
    }
}
