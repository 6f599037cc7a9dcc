/*
 * Runs break-block orders end to end in a DemoWorld. DemolitionFeatureGate.startOrder writes the
 * order into the maid's persistent data. Each world.tick then advances the run — moving, choosing
 * a tool, cracking and breaking blocks — and updates the status key until Active goes false. One
 * test follows a two-ore order to completion and checks statuses, crack packets sent to the owner,
 * tool choice and wear, drops, skill level and xp, and the finishing messages. The other ends
 * orders early by taking the tool, switching task and turning demolition off. Setup pins the skill
 * config so the xp numbers are fixed, and every changed setting is restored afterward.
 */
package com.obrera.maidupgrades.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.obrera.maidupgrades.config.DemolitionFeatureGate;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.config.TaskSkillConfig;

import java.util.ArrayList;
import java.util.List;

import launcher.DemoWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mining run ticked by MiningTaskEvents, and what ends it early. */
class MiningRunTest {
    /**
     * Values saved in enable and written back in restore, since all four settings are static and
     * shared between tests.
     */
    private boolean demolitionWas;
    private boolean skillsWas;
    private int gainWas;
    private int difficultyWas;

    @BeforeEach
    void enable() {
        demolitionWas = SystemFeatureConfig.demolitionEnabled();
        SystemFeatureConfig.setDemolitionEnabled(true);
        skillsWas = TaskSkillConfig.isEnabled();
        gainWas = TaskSkillConfig.getExperienceGainPercent();
        difficultyWas = TaskSkillConfig.getDifficultyPercent();
        // With skills on and both percentages at 100, the xp asserted below (2 after breaking two
        // blocks) does not depend on what an earlier test left in the config.
        TaskSkillConfig.setEnabled(true);
        TaskSkillConfig.setExperienceGainPercent(100);
        TaskSkillConfig.setDifficultyPercent(100);
    }

    @AfterEach
    void restore() {
        SystemFeatureConfig.setDemolitionEnabled(demolitionWas);
        TaskSkillConfig.setEnabled(skillsWas);
        TaskSkillConfig.setExperienceGainPercent(gainWas);
        TaskSkillConfig.setDifficultyPercent(difficultyWas);
    }

    /**
     * Ticks until the order goes inactive or maxTicks runs out, recording the status after each
     * tick. Active is checked before each tick, so an order that is already inactive yields an
     * empty list.
     */
    private static List<String> statuses(DemoWorld world, int maxTicks) {
        List<String> seen = new ArrayList<>();
        CompoundTag data = world.maid.getPersistentData();
        for (int t = 0; t < maxTicks && data.m_128471_("MaidUpgradesBreakBlocks_Active"); t++) {
            world.tick();
            seen.add(data.m_128461_("MaidUpgradesBreakBlocks_Status"));
        }
        return seen;
    }

    /**
     * Adds up the stack sizes of all slots holding the item; an inventory without it gives 0.
     */
    private static int count(CombinedInvWrapper inv, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.getStackInSlot(i).m_41720_() == item) n += inv.getStackInSlot(i).m_41613_();
        }
        return n;
    }

    @Test
    void sheWalksToTheOresBreaksThemWithHerBestToolAndReportsCompletion() {
        DemoWorld world = new DemoWorld();
        EntityMaid maid = world.maid;
        // Two iron ores placed away from the maid, so the run has to move before it can break
        // anything.
        world.level.m_7731_(new BlockPos(0, 64, 6), Blocks.IRON_ORE.m_49966_(), 3);
        world.level.m_7731_(new BlockPos(1, 64, 7), Blocks.IRON_ORE.m_49966_(), 3);
        // Both pickaxes go into the backpack, not her hand. The run has to pick the stone one,
        // since the check below expects it in her main hand after mining iron.
        ItemHandlerHelper.insertItemStacked(maid.getAvailableBackpackInv(), new ItemStack(Items.WOODEN_PICKAXE), false);
        ItemHandlerHelper.insertItemStacked(maid.getAvailableBackpackInv(), new ItemStack(Items.STONE_PICKAXE), false);
        double startX = maid.m_20185_();

        // Free text "iron ore" must resolve to the block. A count of 2 equals the ores placed, so
        // the order completes exactly when both are gone.
        assertTrue(DemolitionFeatureGate.startOrder(maid, "iron ore", 2).startsWith("ORDER_ACCEPTED:"));
        // 600 ticks is only an upper bound; the loop stops as soon as Active clears.
        List<String> seen = statuses(world, 600);

        CompoundTag data = maid.getPersistentData();
        assertEquals("complete", data.m_128461_("MaidUpgradesBreakBlocks_Status"));
        assertEquals(0, data.m_128451_("MaidUpgradesBreakBlocks_Remaining"));
        // Both a "moving_v2" status and at least one "PROGRESS:" status must show up tick by tick,
        // proving she moved and then broke.
        assertTrue(seen.contains("moving_v2") && seen.stream().anyMatch(s -> s.startsWith("PROGRESS:")), seen.toString());
        List<Integer> cracks = world.owner.sent.stream().filter(m -> m instanceof ServerPlayer.BlockDestruction)
                .map(m -> ((ServerPlayer.BlockDestruction) m).progress()).toList();
        // Crack stages 0 and 9 and the value -1 must all have been sent to the owner while the
        // ores were broken.
        assertTrue(cracks.contains(0) && cracks.contains(9) && cracks.contains(-1), cracks.toString());
        assertTrue(maid.m_20185_() < startX - 2, "she walked toward the ores");
        assertTrue(world.level.m_8055_(new BlockPos(0, 64, 6)).m_60795_());
        assertTrue(world.level.m_8055_(new BlockPos(1, 64, 7)).m_60795_());
        assertEquals(Items.STONE_PICKAXE, maid.m_21205_().m_41720_(), "the tool that can harvest iron");
        // Damage 2 on the stone pickaxe works out to one point per ore broken.
        assertEquals(2, maid.m_21205_().m_41773_());
        // The drops are counted across the whole available inventory and must total two iron ore
        // items.
        assertEquals(2, count(maid.getAvailableInv(true), Items.IRON_ORE));
        // Two blocks at 100% gain give 2 xp, while the level stays 1.
        assertEquals(1, MiningTaskService.getLevel(maid));
        assertEquals(2, MiningTaskService.getXp(maid));
        assertTrue(world.owner.sent.stream().anyMatch(m -> m instanceof Component c && c.getString().contains("terminó la orden")));
        assertTrue(maid.getChatBubbleManager().getTexts().contains("Done! I finished the order you gave me."));
    }

    @Test
    void losingTheToolSwitchingTaskOrTurningDemolitionOffEndsTheOrder() {
        DemoWorld world = new DemoWorld();
        EntityMaid maid = world.maid;
        CompoundTag data = maid.getPersistentData();
        // One ore and a stone pickaxe already in hand, with an empty backpack, so removing the
        // hand tool leaves her no tool at all.
        world.level.m_7731_(new BlockPos(6, 64, 2), Blocks.IRON_ORE.m_49966_(), 3);
        maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE_PICKAXE));

        assertTrue(DemolitionFeatureGate.startOrder(maid, "minecraft:iron_ore", 1).startsWith("ORDER_ACCEPTED:"));
        // After 45 ticks the run is under way; the ore is checked later to still be standing, so
        // the tool is taken before it breaks.
        statuses(world, 45);
        maid.m_21008_(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        statuses(world, 100);
        assertFalse(data.m_128471_("MaidUpgradesBreakBlocks_Active"));
        // A run that loses its tool ends inactive with a NEED_TOOL status, not a cancelled one.
        assertTrue(data.m_128461_("MaidUpgradesBreakBlocks_Status").startsWith("NEED_TOOL:"), data.m_128461_("MaidUpgradesBreakBlocks_Status"));
        assertFalse(world.level.m_8055_(new BlockPos(6, 64, 2)).m_60795_());

        maid.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE_PICKAXE));
        assertTrue(DemolitionFeatureGate.startOrder(maid, "minecraft:iron_ore", 1).startsWith("ORDER_ACCEPTED:"));
        // Switching her to the idle task cancels the order on the very next tick.
        maid.setTask(TaskManager.getIdleTask());
        world.tick();
        assertEquals("cancelled_task_changed", data.m_128461_("MaidUpgradesBreakBlocks_Status"));
        assertFalse(data.m_128471_("MaidUpgradesBreakBlocks_Active"));

        assertTrue(DemolitionFeatureGate.startOrder(maid, "minecraft:iron_ore", 1).startsWith("ORDER_ACCEPTED:"));
        world.tick();
        // Demolition is turned off one tick into a fresh order. The next tick ends it, zeroes
        // Remaining and leaves the ore in place.
        SystemFeatureConfig.setDemolitionEnabled(false);
        world.tick();
        assertEquals("demolition_disabled", data.m_128461_("MaidUpgradesBreakBlocks_Status"));
        assertFalse(data.m_128471_("MaidUpgradesBreakBlocks_Active"));
        assertEquals(0, data.m_128451_("MaidUpgradesBreakBlocks_Remaining"));
        assertFalse(world.level.m_8055_(new BlockPos(6, 64, 2)).m_60795_());
    }
}
