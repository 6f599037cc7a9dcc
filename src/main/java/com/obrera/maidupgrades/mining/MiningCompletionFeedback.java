/*
 * When a mining order finishes with reason "complete", sends the maid's owner a chat message and
 * makes the maid say a completion line. Every call into the game and the maid mod goes through
 * reflection, matched by method name and argument compatibility, so a missing method or class just
 * skips that step. The dialogue tries text-to-speech first, then an LLM chat bubble, then a plain
 * text bubble. The shared lastInvocationSucceeded flag tells whether each reflective call actually
 * ran.
 */
package com.obrera.maidupgrades.mining;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class MiningCompletionFeedback {
  private static final String COMPLETE = "complete";
  private static final String SYSTEM_MESSAGE = "La maid terminó la orden.";
  private static final String DIALOGUE_ES = "¡Listo! Ya terminé la orden que me pediste.";
  private static final String DIALOGUE_EN = "Done! I finished the order you gave me.";
  /**
   * Every invokeAny and invokeStaticAny call sets this, so it only describes the latest call and
   * must be read right after it.
   */
  private static volatile boolean lastInvocationSucceeded;

  private MiningCompletionFeedback() {}

  public static void onFinish(Object maid, String reason) {
    if (maid == null || !COMPLETE.equals(reason)) return;
    sendSystemMessage(maid, SYSTEM_MESSAGE);
    sayCompletionDialogue(maid);
  }

  private static void sayCompletionDialogue(Object maid) {
    Object aiChatManager = invokeAny(maid, "getAiChatManager");
    // Spanish is the default. English is used only when the chat manager reports a non-blank
    // language string that does not start with "es", such as "en_us".
    String message = DIALOGUE_ES;
    if (aiChatManager != null) {
      Object language = invokeAny(aiChatManager, "getChatLanguage");
      if (language instanceof String s && !s.isBlank() && !s.toLowerCase().startsWith("es")) {
        message = DIALOGUE_EN;
      }

      if (isTtsGloballyEnabled()) {
        Object ttsSite = invokeAny(aiChatManager, "getTTSSite");
        // Speech needs both the global config flag and the site's own enabled() returning true.
        // The message is passed as both string arguments, and -1L is passed because primitive
        // parameters only accept their exact wrapper.
        if (ttsSite != null && Boolean.TRUE.equals(invokeAny(ttsSite, "enabled"))) {
          invokeAny(aiChatManager, new String[] {"tts"}, ttsSite, message, message, -1L);
          // A tts call that was not found or threw falls through to the bubble display.
          if (lastInvocationSucceeded) return;
        }
      }
    }

    showDialogueImmediately(maid, message);
  }

  private static void showDialogueImmediately(Object maid, String message) {
    Object bubbleManager = invokeAny(maid, "getChatBubbleManager");
    if (bubbleManager == null) return;
    invokeAny(bubbleManager, new String[] {"addLLMChatText"}, message, -1L);
    // addTextChatBubble is tried only when addLLMChatText was missing or threw.
    if (lastInvocationSucceeded) return;
    invokeAny(bubbleManager, new String[] {"addTextChatBubble"}, message);
  }

  private static void sendSystemMessage(Object maid, String message) {
    // The names are tried in order, and the first method whose name matches and whose parameters
    // accept the arguments is used.
    Object owner = invokeAny(maid, new String[] {"getOwner", "m_269323_"});
    if (owner == null) return;
    try {
      // If any step of building or sending the Component fails, the system message is simply
      // dropped.
      Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
      Object component = invokeStaticAny(componentClass, new String[] {"literal", "m_237113_"}, message);
      if (component == null) return;
      invokeAny(owner, new String[] {"sendSystemMessage", "m_213846_"}, component);
    } catch (Throwable ignored) {}
  }

  private static boolean isTtsGloballyEnabled() {
    try {
      // Reads the static TTS_ENABLED field and calls its get(). The result is true only for
      // Boolean.TRUE, and false when the class or field is absent.
      Class<?> aiConfig = Class.forName("com.github.tartaricacid.touhoulittlemaid.config.subconfig.AIConfig");
      Object value = aiConfig.getField("TTS_ENABLED").get(null);
      Object enabled = invokeAny(value, "get");
      return Boolean.TRUE.equals(enabled);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Calls the first named method whose parameters accept args. If that method throws, the next
   * name is tried, and the flag stays false if no method ran.
   */
  private static Object invokeAny(Object target, String[] names, Object... args) {
    lastInvocationSucceeded = false;
    if (target == null) return null;
    Class<?> type = target.getClass();
    for (String name : names) {
      Method method = findCompatibleMethod(type, name, false, args);
      if (method == null) continue;
      try {
        method.setAccessible(true);
        Object result = method.invoke(target, args);
        lastInvocationSucceeded = true;
        return result;
      } catch (Throwable ignored) {}
    }
    return null;
  }

  private static Object invokeAny(Object target, String name, Object... args) {
    return invokeAny(target, new String[] {name}, args);
  }

  private static Object invokeStaticAny(Class<?> type, String[] names, Object... args) {
    lastInvocationSucceeded = false;
    if (type == null) return null;
    for (String name : names) {
      Method method = findCompatibleMethod(type, name, true, args);
      if (method == null) continue;
      try {
        method.setAccessible(true);
        Object result = method.invoke(null, args);
        lastInvocationSucceeded = true;
        return result;
      } catch (Throwable ignored) {}
    }
    return null;
  }

  /**
   * Public methods, inherited ones included, are searched first. Then the declared methods of each
   * class up the superclass chain are searched, which also reaches private and protected ones.
   */
  private static Method findCompatibleMethod(Class<?> type, String name, boolean staticMethod, Object[] args) {
    for (Method method : type.getMethods()) {
      if (matches(method, name, staticMethod, args)) return method;
    }
    for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
      for (Method method : cursor.getDeclaredMethods()) {
        if (matches(method, name, staticMethod, args)) return method;
      }
    }
    return null;
  }

  private static boolean matches(Method method, String name, boolean staticMethod, Object[] args) {
    if (!method.getName().equals(name)) return false;
    if (staticMethod != Modifier.isStatic(method.getModifiers())) return false;
    Class<?>[] params = method.getParameterTypes();
    if (params.length != args.length) return false;
    for (int i = 0; i < params.length; i++) {
      if (!isAssignable(params[i], args[i])) return false;
    }
    return true;
  }

  /**
   * A null argument fits any reference parameter. A primitive parameter accepts only its exact
   * wrapper, so an Integer does not match a long parameter.
   */
  private static boolean isAssignable(Class<?> param, Object arg) {
    if (arg == null) return !param.isPrimitive();
    Class<?> argType = arg.getClass();
    if (!param.isPrimitive()) return param.isAssignableFrom(argType);
    return (param == boolean.class && argType == Boolean.class)
        || (param == byte.class && argType == Byte.class)
        || (param == short.class && argType == Short.class)
        || (param == int.class && argType == Integer.class)
        || (param == long.class && argType == Long.class)
        || (param == float.class && argType == Float.class)
        || (param == double.class && argType == Double.class)
        || (param == char.class && argType == Character.class);
  }
}
