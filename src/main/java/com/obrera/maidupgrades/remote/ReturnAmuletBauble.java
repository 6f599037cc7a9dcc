package com.obrera.maidupgrades.remote;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The return amulet worn in a maid's bauble slot. A blow that would kill her is cancelled: she is
 * healed to full and brought back to her owner, and the amulet loses one use. The last use
 * consumes it.
 */
public final class ReturnAmuletBauble implements IMaidBauble {
    @Override
    public boolean onDeath(EntityMaid maid, ItemStack baubleItem, DamageSource source) {
        // Rescues happen on the server only.
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        int uses = ReturnAmuletItem.getRemainingUses(baubleItem);
        if (uses <= 0) {
            return false;
        }
        uses--;
        if (uses > 0) {
            ReturnAmuletItem.setRemainingUses(baubleItem, uses);
        } else {
            baubleItem.m_41774_(1);
        }

        maid.m_21153_(maid.m_21233_());
        maid.m_6710_(null);
        returnToOwner(maid);
        maid.m_20256_(Vec3.f_82478_);

        showEffects(level, maid);
        if (MaidUpgradesConfig.rescueMessages() && maid.m_269323_() instanceof ServerPlayer owner) {
            owner.m_213846_(uses > 0
                    ? Component.m_237110_("message.maid_upgrades.return_amulet.rescued", maid.m_5446_(), uses)
                    : Component.m_237110_("message.maid_upgrades.return_amulet.used_up", maid.m_5446_()));
        }
        return true;
    }

    /**
     * Only within the same level and outside home mode; otherwise she stays where she was saved.
     */
    private static void returnToOwner(EntityMaid maid) {
        LivingEntity owner = maid.m_269323_();
        if (owner == null || owner.m_9236_() != maid.m_9236_() || maid.isHomeModeEnable()) {
            return;
        }
        if (!maid.teleportToOwner(owner)) {
            // Same fallback as the owner-respawn return: one block off the owner on X and Z.
            maid.m_6021_(owner.m_20185_() + 1.0D, owner.m_20186_(), owner.m_20189_() + 1.0D);
        }
    }

    /**
     * Intensity 0, 1 and 2 give one, two and three times the base particle count, and a quieter
     * to full-volume sound.
     */
    private static void showEffects(ServerLevel level, EntityMaid maid) {
        int intensity = MaidUpgradesConfig.rescueIntensity();
        double x = maid.m_20185_();
        double y = maid.m_20186_();
        double z = maid.m_20189_();
        if (MaidUpgradesConfig.rescueParticles()) {
            level.m_8767_(ParticleTypes.f_123767_, x, y + 1.0D, z, 15 * (intensity + 1), 0.5D, 0.8D, 0.5D, 0.2D);
        }
        if (MaidUpgradesConfig.rescueSounds()) {
            level.m_6263_(null, x, y, z, SoundEvents.f_12513_, maid.m_5720_(), 0.4F + 0.3F * intensity, 1.0F);
        }
    }
}
