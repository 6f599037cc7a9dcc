// Stand-in for the maid host's maid beacon screen: shows the beacon's and the player's power and moves power between them.
package com.github.tartaricacid.touhoulittlemaid.client.gui.block;

import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;
import com.github.tartaricacid.touhoulittlemaid.network.message.StorageAndTakePowerMessage;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBeacon;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkRegistry;

public class MaidBeaconGui extends Screen {
    private static final int IMAGE_WIDTH = 176;
    private static final int IMAGE_HEIGHT = 120;
    private static final int BAR_WIDTH = 100;
    private final BlockPos pos;
    private int leftPos;
    private int topPos;

    public MaidBeaconGui(BlockPos pos) {
        super(Component.m_237113_("Maid Beacon"));
        this.pos = pos;
    }

    @Override
    protected void m_7856_() {
        this.leftPos = (this.f_96543_ - IMAGE_WIDTH) / 2;
        this.topPos = (this.f_96544_ - IMAGE_HEIGHT) / 2;
        int storeY = topPos + 60;
        int takeY = topPos + 82;
        // Store into the beacon: fixed amounts, or all the player has.
        addPowerButton("+0.1", 0, storeY, b -> StorageAndTakePowerMessage.send(pos, 0.1F, true));
        addPowerButton("+0.5", 1, storeY, b -> StorageAndTakePowerMessage.send(pos, 0.5F, true));
        addPowerButton("+1", 2, storeY, b -> StorageAndTakePowerMessage.send(pos, 1.0F, true));
        addPowerButton("+All", 3, storeY, b -> StorageAndTakePowerMessage.send(pos, playerPower(), true));
        // Take from the beacon: fixed amounts, or as much as the player can hold.
        addPowerButton("-0.1", 0, takeY, b -> StorageAndTakePowerMessage.send(pos, 0.1F, false));
        addPowerButton("-0.5", 1, takeY, b -> StorageAndTakePowerMessage.send(pos, 0.5F, false));
        addPowerButton("-1", 2, takeY, b -> StorageAndTakePowerMessage.send(pos, 1.0F, false));
        addPowerButton("-All", 3, takeY, b -> StorageAndTakePowerMessage.send(pos, TileEntityMaidBeacon.MAX_STORAGE, false));
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(leftPos + IMAGE_WIDTH - 48, topPos + IMAGE_HEIGHT - 18, 40, 16).m_253136_());
    }

    private void addPowerButton(String label, int column, int y, Button.OnPress onPress) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), onPress)
                .m_252987_(leftPos + 8 + column * 40, y, 38, 18).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        renderBeaconPower(graphics);
        renderPlayerPower(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderBeaconPower(GuiGraphics graphics) {
        beacon().ifPresent(beacon -> graphics.m_280614_(this.f_96547_,
                Component.m_237113_(String.format("Beacon: %.2f", beacon.getStoragePower())),
                leftPos + 8, topPos + 8, 0x404040, false));
    }

    /** The player's power as a bar that is full at the player's power limit, with its percentage. */
    private void renderPlayerPower(GuiGraphics graphics) {
        PowerCapability.of(player()).ifPresent(power -> {
            float ratio = Math.min(power.get() / 5.0F, 1.0F);
            int x = leftPos + 8;
            int y = topPos + 30;
            graphics.m_280509_(x, y, x + BAR_WIDTH, y + 6, 0xFF404040);
            graphics.m_280509_(x, y, x + Math.round(BAR_WIDTH * ratio), y + 6, 0xFFE04040);
            graphics.m_280614_(this.f_96547_,
                    Component.m_237113_(String.format("Power: %.2f (%d%%)", power.get(), Math.round(ratio * 100))),
                    x, y + 10, 0x404040, false);
        });
    }

    /** The beacon as the server holds it; in one process this is what the synced client copy would show. */
    private Optional<TileEntityMaidBeacon> beacon() {
        ServerPlayer player = NetworkRegistry.getConnectedPlayer();
        return player == null ? Optional.empty() : Optional.ofNullable(TileEntityMaidBeacon.get(player.m_9236_(), pos));
    }

    private float playerPower() {
        return PowerCapability.of(player()).map(PowerCapability::get).orElse(0.0F);
    }

    private Player player() {
        return Minecraft.m_91087_().f_91074_;
    }
}
