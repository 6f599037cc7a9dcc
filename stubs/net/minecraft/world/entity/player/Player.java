// Stand-in for Minecraft's Player: a living entity with a game profile and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        // Without a profile id the entity keeps its own UUID, while Minecraft derives one from the
        // name.
        if (profile.getId() != null) {
            this.uuid = profile.getId();
        }
        m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        m_146922_(yRot);
        m_21051_(Attributes.f_22279_).m_22100_(0.1D);
        m_21051_(Attributes.f_22281_).m_22100_(1.0D);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.PLAYERS;
    }

    /** Throws the stack in front of the player as an item entity. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        // Ignores pitch and includeThrowerName and adds no spread or pickup delay, unlike
        // Minecraft's player.
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(f_19853_, m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        double yaw = Math.toRadians(m_146908_());
        item.m_20334_(-Math.sin(yaw) * 0.3D, 0.1D, Math.cos(yaw) * 0.3D);
        f_19853_.m_7967_(item);
        return item;
    }
}
