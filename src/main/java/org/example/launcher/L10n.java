package org.example.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The launcher's strings, German and English, from {@code strings_<lang>.properties}
 * beside this class. {@code {0}}, {@code {1}} … in a text stand for the arguments.
 */
public final class L10n {

    private static final Properties ENGLISH = table("en");
    private static volatile Properties texts = ENGLISH;
    private static volatile String lang = "en";

    private L10n() {}

    /** Switches to "de" or "en"; any other language gets English. */
    public static void use(String language) {
        lang = "de".equals(language) ? "de" : "en";
        texts = "de".equals(lang) ? table("de") : ENGLISH;
    }

    public static String lang() {
        return lang;
    }

    public static boolean has(String key) {
        return texts.containsKey(key);
    }

    /** The text of {@code key} with its arguments filled in; the key itself when it has none. */
    public static String t(String key, Object... args) {
        String text = texts.getProperty(key, ENGLISH.getProperty(key, key));
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    private static Properties table(String language) {
        var table = new Properties();
        try (InputStream in = L10n.class.getResourceAsStream("strings_" + language + ".properties")) {
            if (in != null) table.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.warn("strings " + language + " unreadable: " + e);
        }
        return table;
    }
}
