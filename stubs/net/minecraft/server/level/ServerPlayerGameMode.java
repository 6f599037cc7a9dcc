// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and its block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** True when the mode changed. */
    public boolean m_143473_(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameType;
        return true;
    }

    /**
     * Breaks the block as this player would: nothing in adventure or spectator mode or on air;
     * otherwise the block is removed and, outside creative mode, its item drops at the spot.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state == null || state.m_60795_()
                || gameModeForPlayer == GameType.ADVENTURE || gameModeForPlayer == GameType.SPECTATOR) {
            return false;
        }
        if (!level.m_7471_(pos, false)) {
            return false;
        }
        if (gameModeForPlayer != GameType.CREATIVE) {
            ItemStack drop = new ItemStack(state.m_60734_(), 1);
            if (!drop.m_41619_()) {
                level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, drop));
            }
        }
        return true;
    }
}
