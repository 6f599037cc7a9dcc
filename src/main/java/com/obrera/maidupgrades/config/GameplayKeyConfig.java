/*
 * Keeps two letter hotkeys, remote and stop, as GLFW key codes with defaults O and P. They load
 * lazily from a properties file and are rewritten through save after each change. Only the codes
 * for A to Z are kept, and any other code falls back to that key's default. The setters push a
 * chosen key off the other key's letter, so a set call never leaves both on the same letter.
 * nextLetter and previousLetter step around the alphabet and wrap at either end.
 */
package com.obrera.maidupgrades.config;

import org.lwjgl.glfw.GLFW;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class GameplayKeyConfig {
    private static final Path PATH = Paths.get("config", "maid_upgrades_home_keys.properties");
    private static int remoteKey = GLFW.GLFW_KEY_O;
    private static int stopKey = GLFW.GLFW_KEY_P;
    private static boolean loaded;

    private GameplayKeyConfig() {}

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        Properties p = new Properties();
        if (Files.exists(PATH)) {
            try (InputStream in = Files.newInputStream(PATH)) { p.load(in); }
            catch (Exception ignored) {}
        }
        // A value outside the letter range, or a non-numeric entry, becomes the default letter.
        remoteKey = normalize(readInt(p, "remote.key", GLFW.GLFW_KEY_O), GLFW.GLFW_KEY_O);
        stopKey = normalize(readInt(p, "stop.key", GLFW.GLFW_KEY_P), GLFW.GLFW_KEY_P);
    }

    public static int remoteKey() { ensureLoaded(); return remoteKey; }
    public static int stopKey() { ensureLoaded(); return stopKey; }

    public static synchronized void setRemoteKey(int key) {
        ensureLoaded();
        int normalized = normalize(key, GLFW.GLFW_KEY_O);
        // A clash with the stop key moves on to the next letter, wrapping Z to A, or past it to
        // the letter before when stepping back. For example, with stop on P, setting remote to P
        // gives Q, and stepping back from Q gives O.
        if (normalized == stopKey) normalized = normalized == previousLetter(remoteKey) ? previousLetter(normalized) : nextLetter(normalized);
        remoteKey = normalized;
        save();
    }

    public static synchronized void setStopKey(int key) {
        ensureLoaded();
        int normalized = normalize(key, GLFW.GLFW_KEY_P);
        // Mirrors setRemoteKey: stepping down onto the remote key continues down one more letter,
        // and any other clash moves up to the next letter.
        if (normalized == remoteKey) normalized = normalized == previousLetter(stopKey) ? previousLetter(normalized) : nextLetter(normalized);
        stopKey = normalized;
        save();
    }

    public static String keyName(int key) {
        // GLFW letter codes equal the ASCII uppercase codes, so the cast yields the letter itself.
        return key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z ? String.valueOf((char) key) : "?";
    }

    public static int previousLetter(int key) {
        ensureLoaded();
        // Any code at or below A wraps to Z, so stepping back from A gives Z.
        return key <= GLFW.GLFW_KEY_A ? GLFW.GLFW_KEY_Z : key - 1;
    }

    public static int nextLetter(int key) {
        ensureLoaded();
        // Any code at or above Z wraps to A.
        return key >= GLFW.GLFW_KEY_Z ? GLFW.GLFW_KEY_A : key + 1;
    }

    public static synchronized void save() {
        ensureLoaded();
        Properties p = new Properties();
        p.setProperty("remote.key", Integer.toString(remoteKey));
        p.setProperty("stop.key", Integer.toString(stopKey));
        try {
            Files.createDirectories(PATH.getParent());
            try (OutputStream out = Files.newOutputStream(PATH)) { p.store(out, "Maid Upgrades - home/remote keys"); }
        } catch (Exception ignored) {}
    }

    private static int readInt(Properties p, String key, int fallback) {
        try { return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim()); }
        catch (Exception ignored) { return fallback; }
    }

    private static int normalize(int key, int fallback) {
        return key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z ? key : fallback;
    }
}
