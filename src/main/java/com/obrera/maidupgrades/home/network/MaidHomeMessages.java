/*
 * Sends a maid's owner short chat lines about home actions, such as the stored home coordinates
 * after marking or when heading home. Every message goes through sendOwner, which finds the owner,
 * builds a literal text component and sends it as a system message, dropping the message on any
 * failure.
 */
package com.obrera.maidupgrades.home.network;

import com.obrera.maidupgrades.common.MaidReflectionHelper;
import com.obrera.maidupgrades.home.MaidHomeData;

import java.lang.reflect.Method;

public final class MaidHomeMessages {
    private MaidHomeMessages() {}

    public static void marked(Object maid) {
        sendOwner(maid, "Hogar marcado en X: " + MaidHomeData.homeX(maid)
                + ", Y: " + MaidHomeData.homeY(maid)
                + ", Z: " + MaidHomeData.homeZ(maid) + ".");
    }

    public static void going(Object maid) {
        sendOwner(maid, "La maid irá al hogar en X: " + MaidHomeData.homeX(maid)
                + ", Y: " + MaidHomeData.homeY(maid)
                + ", Z: " + MaidHomeData.homeZ(maid) + ".");
    }

    public static void stopped(Object maid) { sendOwner(maid, "La maid se detuvo."); }

    public static void sendOwner(Object maid, String text) {
        // Null or empty text sends nothing, and a maid with no owner returns silently.
        if (maid == null || text == null || text.isEmpty()) return;
        try {
            Object owner = MaidReflectionHelper.invokeFirst(maid, new String[] {"m_269323_", "getOwner"});
            if (owner == null) return;
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            Method literal;
            // The text-component factory is looked up under its readable name first, then under
            // the alternative name.
            try { literal = componentClass.getMethod("literal", String.class); }
            catch (NoSuchMethodException ignored) { literal = componentClass.getMethod("m_237113_", String.class); }
            Object component = literal.invoke(null, text);
            MaidReflectionHelper.invokeFirst(owner, new String[] {"m_213846_", "sendSystemMessage"}, component);
        } catch (Throwable ignored) {}
    }
}
