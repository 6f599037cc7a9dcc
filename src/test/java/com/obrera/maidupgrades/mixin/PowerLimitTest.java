/*
 * Checks a power cap of 50 along four ways a player's power rises: PowerCapability.add, the power
 * command's set range, the maid beacon screen's take-all button, and touching a power point. Both
 * Play methods set power back to 0 when they finish. The work sits in the nested Play class, which
 * its own comment says is loaded only after the boot.
 */
package com.obrera.maidupgrades.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;
import com.github.tartaricacid.touhoulittlemaid.client.gui.block.MaidBeaconGui;
import com.github.tartaricacid.touhoulittlemaid.command.subcommand.PowerCommand;
import com.github.tartaricacid.touhoulittlemaid.entity.item.EntityPowerPoint;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBeacon;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class PowerLimitTest {
    @Test
    void powerAddedPastFiveStopsAtFifty() {
        Play.addAndCommand();
    }

    @Test
    void beaconScreenAndPowerPointsFillUpToFifty() {
        Play.beaconAndPoint();
    }

    /** Loaded only after the boot, so the classes it names are woven (the verifier loads them). */
    static final class Play {
        static void addAndCommand() {
            DemoWorld world = new DemoWorld();
            PowerCapability power = PowerCapability.of(world.owner).orElseThrow();
            // The command answers with text, and 30 is inside the range, so it is accepted and
            // echoed.
            assertEquals("Power: 30.0", PowerCommand.get().execute(world.owner, "set", 30.0F));
            power.add(4.0F);
            assertEquals(34.0F, power.get(), 1e-5);
            // 34 + 40 would be 74; the add stops at 50 instead.
            power.add(40.0F);
            assertEquals(50.0F, power.get(), 1e-5);
            // 51 is refused by the command's range check rather than clamped to 50.
            assertTrue(PowerCommand.get().execute(world.owner, "set", 51.0F).startsWith("Power must be between"));
            power.set(0.0F);
        }

        static void beaconAndPoint() {
            DemoWorld world = new DemoWorld();
            PowerCapability power = PowerCapability.of(world.owner).orElseThrow();
            // Power starts at 10 with 100 stored in the beacon. Take-all may move only the 40 that
            // fit, so the player reaches 50 and the beacon keeps 60.
            power.set(10.0F);
            BlockPos pos = new BlockPos(2, DemoWorld.FLOOR_Y + 1, 2);
            TileEntityMaidBeacon.place(world.level, pos).setStoragePower(100.0F);
            MaidBeaconGui gui = new MaidBeaconGui(pos);
            Minecraft.m_91087_().m_91152_(gui);
            AbstractWidget takeAll = gui.m_6702_().stream()
                    .filter(w -> w.m_6035_().getString().equals("-All")).findFirst().orElseThrow();
            // Clicks one pixel inside the button's top-left corner so the press lands on it.
            gui.m_6375_(takeAll.m_252754_() + 1, takeAll.m_252907_() + 1, 0);
            assertEquals(50.0F, power.get(), 1e-5);
            assertEquals(60.0F, TileEntityMaidBeacon.get(world.level, pos).getStoragePower(), 1e-5);

            power.set(20.0F);
            GuiGraphics graphics = new GuiGraphics();
            gui.m_88315_(graphics, 0, 0, 0.0F);
            // 20 out of a cap of 50 is shown as 40%.
            assertTrue(graphics.strings().contains("Power: 20.00 (40%)"), graphics.strings().toString());

            power.set(45.0F);
            // Touching the point while at 45 must stop at 50, whatever the point carries.
            EntityPowerPoint point = new EntityPowerPoint(world.level, 0.5D, DemoWorld.FLOOR_Y + 1, 0.5D, 1000);
            point.playerTouch(world.owner);
            assertEquals(50.0F, power.get(), 1e-5);
            power.set(0.0F);
        }
    }
}
