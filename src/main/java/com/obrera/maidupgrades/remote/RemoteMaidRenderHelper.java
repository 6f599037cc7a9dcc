/*
 * Draws a maid preview by finding, through reflection, a static InventoryScreen method. That
 * method's first parameter must take the graphics object, its last parameter must take the maid,
 * and all parameters in between must be numeric. The numbers are filled from the position and
 * scale. The found method is cached in renderMethod, and an exception during lookup or invocation
 * clears the cache so the next render searches again.
 */
package com.obrera.maidupgrades.remote;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class RemoteMaidRenderHelper {
    /**
     * Null means no method has been found yet or the last attempt failed. The field is volatile so
     * a cached method written on one thread is visible to others.
     */
    private static volatile Method renderMethod;

    private RemoteMaidRenderHelper() {
    }

    public static void render(Object graphics, int x, int y, int scale, Object maid) {
        if (graphics == null || maid == null) {
            return;
        }

        try {
            Method method = renderMethod;

            if (method == null) {
                // When no method matches, the cache stays null and the search repeats on every
                // call.
                method = findRenderMethod(graphics, maid);
                renderMethod = method;
            }

            if (method == null) {
                return;
            }

            Class<?>[] parameters = method.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            int intIndex = 0;

            for (int i = 0; i < parameters.length; i++) {
                Class<?> parameterType = parameters[i];

                // The graphics object is placed only at index 0.
                if (i == 0 && parameterType.isInstance(graphics)) {
                    arguments[i] = graphics;
                    continue;
                }

                if (parameterType.isInstance(maid) || parameterType.isAssignableFrom(maid.getClass())) {
                    arguments[i] = maid;
                    continue;
                }

                if (parameterType == int.class || parameterType == Integer.class) {
                    int value;

                    // With five or more int parameters, pass a box around the position before the scale
                    if (count(parameters, int.class) >= 5) {
                        // Example: x=100, y=50, scale=18 with five int parameters gives 82, 32,
                        // 118, 68, 18. With fewer, it gives 100, 50, then 18 for any further int.
                        // count checks only primitive int, not Integer.
                        value = switch (intIndex++) {
                            case 0 -> x - scale;
                            case 1 -> y - scale;
                            case 2 -> x + scale;
                            case 3 -> y + scale;
                            default -> scale;
                        };
                    } else {
                        value = switch (intIndex++) {
                            case 0 -> x;
                            case 1 -> y;
                            default -> scale;
                        };
                    }

                    arguments[i] = value;
                    continue;
                }

                if (parameterType == float.class || parameterType == Float.class) {
                    // Every float or double parameter receives zero.
                    arguments[i] = 0.0f;
                    continue;
                }

                if (parameterType == double.class || parameterType == Double.class) {
                    arguments[i] = 0.0d;
                    continue;
                }

                // An unrecognised parameter type aborts without invoking and without clearing the
                // cache.
                return;
            }

            // The receiver is null because findRenderMethod accepts only static methods.
            method.invoke(null, arguments);
        } catch (Throwable ignored) {
            // Dropping the cache after a failure forces a fresh search on the next render.
            renderMethod = null;
        }
    }

    private static Method findRenderMethod(Object graphics, Object maid) throws Throwable {
        Class<?> inventoryScreen = Class.forName("net.minecraft.client.gui.screens.inventory.InventoryScreen");

        for (Method method : inventoryScreen.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            String name = method.getName();

            // Either the readable name or any name starting with m_ qualifies, so the first
            // signature match in getDeclaredMethods order wins, and Java does not specify that
            // order.
            if (!name.contains("renderEntityInInventory") && !name.startsWith("m_")) {
                continue;
            }

            Class<?>[] parameters = method.getParameterTypes();

            // Only methods with 6 to 10 parameters are considered.
            if (parameters.length < 6 || parameters.length > 10) {
                continue;
            }

            if (!parameters[0].isInstance(graphics)) {
                continue;
            }

            // The last parameter must accept the maid's runtime class.
            if (!parameters[parameters.length - 1].isAssignableFrom(maid.getClass())) {
                continue;
            }

            boolean numericsOnly = true;

            for (int i = 1; i < parameters.length - 1; i++) {
                Class<?> type = parameters[i];

                if (type != int.class && type != float.class && type != double.class && type != Integer.class && type != Float.class && type != Double.class) {
                    numericsOnly = false;
                    break;
                }
            }

            if (!numericsOnly) {
                continue;
            }

            // Made accessible so a non-public method can still be invoked.
            method.setAccessible(true);
            return method;
        }

        return null;
    }

    private static int count(Class<?>[] classes, Class<?> target) {
        int count = 0;

        for (Class<?> value : classes) {
            if (value == target) {
                count++;
            }
        }

        return count;
    }
}
