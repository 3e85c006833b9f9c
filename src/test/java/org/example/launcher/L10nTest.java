/*
 * Checks the string tables against the code. namedKeys scans the main and stub sources for quoted
 * keys with a known prefix and for error codes, then adds the rank tiers and error.server by hand.
 * The de and en tables must each hold all of these and the same key set. A second test checks
 * argument filling, unknown keys and the fallback to English.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class L10nTest {

    /**
     * Matches a quoted string that starts with one of eight prefixes and a dot and ends in a
     * letter or underscore, such as "home.level"; the lookahead skips strings like
     * "status.properties".
     */
    private static final Pattern KEY =
            Pattern.compile("\"((?:auth|dialog|error|footer|home|rank|settings|status)\\.(?!properties\")[a-z_.]*[a-z_])\"");
    /** Error codes: the Failures the launcher raises and the error replies of the stand-in portal. */
    private static final Pattern CODE = Pattern.compile("Failure\\(\"([a-z_]+)\"|error\\(ex, \\d+, \"([a-z_]+)\"");

    @AfterEach
    void english() {
        // L10n.use changes a language shared across tests, so each test resets it to English.
        L10n.use("en");
    }

    /** Every key the code names, the rank of each tier and an error text for each error code. */
    private static Set<String> namedKeys() throws IOException {
        Set<String> keys = new TreeSet<>();
        List<Path> sources;
        // Paths are relative to the working directory, so the tests must run from the project
        // root.
        try (Stream<Path> main = Files.walk(Path.of("src/main/java")); Stream<Path> stubs = Files.walk(Path.of("stubs"))) {
            sources = Stream.concat(main, stubs).filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path source : sources) {
            String text = Files.readString(source);
            KEY.matcher(text).results().forEach(m -> keys.add(m.group(1)));
            // Only one of the two alternatives in CODE matched, so only one group is non-null.
            CODE.matcher(text).results().forEach(m -> keys.add("error." + (m.group(1) != null ? m.group(1) : m.group(2))));
        }
        for (String tier : List.of("thrall", "karl", "jarl", "einherjer", "valkyrie", "valhalla")) keys.add("rank." + tier);
        keys.add("error.server");   // Portal's code for a refusal that names none
        return keys;
    }

    private static Properties table(String lang) throws IOException {
        var table = new Properties();
        // The bytes are read as UTF-8, because Properties.load on a raw stream would use
        // ISO-8859-1 and garble non-ASCII text.
        try (var in = L10n.class.getResourceAsStream("strings_" + lang + ".properties")) {
            table.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return table;
    }

    @Test
    void bothTablesHoldEveryKeyTheCodeNames() throws IOException {
        Set<String> named = namedKeys();
        // Expecting more than 100 keys keeps a broken pattern or path, which finds nothing, from
        // passing with an empty set.
        assertTrue(named.size() > 100, "found " + named.size());
        for (String lang : List.of("de", "en")) {
            Set<String> missing = new TreeSet<>(named);
            missing.removeAll(table(lang).stringPropertyNames());
            assertEquals(Set.of(), missing, lang);
        }
        assertEquals(table("en").stringPropertyNames(), table("de").stringPropertyNames());
    }

    @Test
    void fillsArgumentsAndFallsBackToEnglish() {
        L10n.use("de");
        assertEquals("de", L10n.lang());
        assertEquals("Version 1.0.2 ist bereit (vorher: 1.0.1).", L10n.t("status.ready", "1.0.2", "1.0.1"));
        assertTrue(L10n.has("error.name_taken"));
        // An unknown key is returned as its own text.
        assertEquals("no.such.key", L10n.t("no.such.key"));

        L10n.use("fr");
        assertEquals("en", L10n.lang());
        assertEquals("Level 7", L10n.t("home.level", 7));
    }
}
