// Stand-in for the maid host's main maid screen, the page opened when the owner opens the maid.
package com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.chat.Component;

public class MaidMainContainerGui extends AbstractMaidContainerGui {
    public MaidMainContainerGui(EntityMaid maid) {
        super(maid, Component.m_237113_("Maid"));
    }
}
