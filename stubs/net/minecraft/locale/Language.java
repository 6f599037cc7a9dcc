// Stand-in for Minecraft's Language: English translations read from assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language m_128107_() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = new Language(loadAll());
                }
                current = instance;
            }
        }
        return current;
    }

    public String m_6834_(String key) {
        String value = entries.get(key);
        return value == null ? key : value;
    }

    /**
     * Minecraft's default language reads only the vanilla en_us.json, and the client swaps in
     * resource-pack translations. Here every namespace's file found on the classpath is merged
     * into one map instead. Namespaces are read in sorted order, so a key defined in several files
     * keeps the value from the last one. A file that fails partway keeps the entries already put.
     */
    private static Map<String, String> loadAll() {
        Map<String, String> entries = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String namespace : namespaces(loader)) {
            try (InputStream in = loader.getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in == null) {
                    continue;
                }
                JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[Language] could not read lang file of " + namespace + ": " + e);
            }
        }
        return entries;
    }

    // Namespaces are the folders under assets/ in every classpath root, directory or jar.
    private static TreeSet<String> namespaces(ClassLoader loader) {
        TreeSet<String> found = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] children = new File(root.toURI()).listFiles(File::isDirectory);
                    if (children != null) {
                        for (File child : children) {
                            found.add(child.getName());
                        }
                    }
                } else {
                    URLConnection connection = root.openConnection();
                    if (connection instanceof JarURLConnection jar) {
                        try (JarFile file = jar.getJarFile()) {
                            Enumeration<JarEntry> jarEntries = file.entries();
                            while (jarEntries.hasMoreElements()) {
                                String name = jarEntries.nextElement().getName();
                                if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json")) {
                                    found.add(name.substring("assets/".length(), name.indexOf('/', "assets/".length())));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[Language] could not list assets: " + e);
        }
        return found;
    }
}
