/*
 * Checks that a maid's armor above 30 is kept whole, both in her values and on her main container
 * screen. An ADDITION modifier of 42.5 must give 42 as the integer armor value and 42.5 as the
 * attribute. The rendered screen text must then contain "Armor: 42". The work sits in the nested
 * Play class, which its own comment says is loaded only after the boot.
 */
package com.obrera.maidupgrades.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;

import java.util.UUID;

import launcher.DemoWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class ArmorUncappedTest {
    @Test
    void aMaidWithArmorAboveThirtyReportsAndShowsItAll() {
        Play.armor();
    }

    /** Loaded only after the boot, so the classes it names are woven (the verifier loads them). */
    static final class Play {
        static void armor() {
            DemoWorld world = new DemoWorld();
            world.maid.m_21051_(Attributes.f_22284_).m_22125_(new AttributeModifier(UUID.randomUUID(), "armor", 42.5D,
                    AttributeModifier.Operation.ADDITION));
            // 42.5 becomes 42 in the integer value, while the attribute itself keeps the fraction.
            assertEquals(42, world.maid.m_21230_());
            assertEquals(42.5D, world.maid.m_21133_(Attributes.f_22284_), 1e-9);

            MaidMainContainerGui gui = new MaidMainContainerGui(world.maid);
            Minecraft.m_91087_().m_91152_(gui);
            GuiGraphics graphics = new GuiGraphics();
            gui.m_88315_(graphics, 0, 0, 0.0F);
            // The drawn strings are collected by the GuiGraphics instance, so the label can be
            // checked as plain text.
            assertTrue(graphics.strings().contains("Armor: 42"), graphics.strings().toString());
        }
    }
}
