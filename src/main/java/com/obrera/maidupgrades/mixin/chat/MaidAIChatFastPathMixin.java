/*
 * Runs at the start of every chat call on the maid's AI chat manager and offers the question to
 * two routers in turn before the normal handler sees it. Only a local mining match cancels the
 * original chat; the second router runs for its side effects, and the normal reply still follows.
 */
package com.obrera.maidupgrades.mixin.chat;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.ChatClientInfo;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.chat.FastChatOrderRouter;
import com.obrera.maidupgrades.chat.LocalMiningChatRouter;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MaidAIChatManager.class, remap = false)
public abstract class MaidAIChatFastPathMixin {

    // Local mining orders stop the normal chat handling; other clear orders run and let it continue.
    @Inject(method = "chat", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidupgrades$executeClearOrderImmediately(String question, ChatClientInfo info,
            ServerPlayer player, CallbackInfo ci) {
        // Any throwable from either router is swallowed, so a router failure never blocks the
        // original chat handling.
        try {
            EntityMaid maid = ((MaidAIChatManager) (Object) this).getMaid();
            if (LocalMiningChatRouter.tryHandle(maid, question)) {
                ci.cancel();
                return;
            }
            FastChatOrderRouter.tryHandle(maid, question);
        } catch (Throwable ignored) {
        }
    }
}
