package org.example.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

/**
 * The launcher's own environment: where it lives and what it has chosen.
 *
 * <p>Its root is the folder of the exe (or the working directory when not
 * packaged). Its data, including the remembered login, lives under
 * %APPDATA% on Windows. Both can be redirected with system properties.
 */
public final class Env {

    /** The product's name. */
    public static final String NAME = "Cragnarok";
    public static final String DEFAULT_PORTAL = "https://portal.example";



    /** Where the launcher itself stands. */
    public final Path root;

    /** Where the launcher settings and the portal account are kept. */
    public final Path data;

    /** The launcher's own version, from the build stamp. */
    public final String version;

    public String language = "";
    public String gamesDir = "";          // blank = root/game
    public String portal = "";            // blank = the default portal
    public boolean keepOpen;
    public String offlineName = "";       // the identity of the offline fallback
    public String lastLogin = "";         // the account last signed in

    Env(Path root, Path data) {
        this.root = root;
        this.data = data;
        this.version = ownVersion();
    }

    /** Reads the launcher's location and persisted settings. */
    static Env detect() {
        // -Dlauncher.root (or -Dcragnarok.launcher.root) overrides the location
        String root = System.getProperty("launcher.root", System.getProperty("cragnarok.launcher.root"));
        Path rootPath;
        if (root != null) {
            rootPath = Path.of(root);
        } else if (System.getProperty("jpackage.app-path") != null) {
            // The packaged exe's own path; its folder becomes the root.
            rootPath = Path.of(System.getProperty("jpackage.app-path")).getParent();
        } else {
            // not packaged: fall back to the working directory
            rootPath = Path.of("").toAbsolutePath();
        }
        String data = System.getProperty("launcher.data");
        // With the default data folder, gameSettings() resolves to the appData() folder itself;
        // with -Dlauncher.data it is that folder's parent.
        Path dataPath = data != null ? Path.of(data) : appData().resolve("launcher");

        Env env = new Env(rootPath.toAbsolutePath().normalize(), dataPath.toAbsolutePath().normalize());
        env.load();
        return env;
    }

    /**
     * %APPDATA%\Cragnarok on Windows, ~/.config/cragnarok elsewhere;
     * -Dcragnarok.home overrides both.
     */
    static Path appData() {
        String forced = System.getProperty("cragnarok.home");
        if (forced != null) return Path.of(forced);

        String appData = System.getenv("APPDATA");
        // APPDATA alone is not enough; the OS name must also contain "win".
        if (appData != null && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return Path.of(appData, NAME);
        }
        // For example ~/.config/cragnarok.
        return Path.of(System.getProperty("user.home"), ".config", NAME.toLowerCase(Locale.ROOT));
    }

    static String ownVersion() {
        try (InputStream in = Env.class.getResourceAsStream("launcher-version.properties")) {
            var props = new Properties();
            if (in != null) props.load(in);
            // A missing resource or key gives "0.0.0".
            return props.getProperty("version", "0.0.0").trim();
        } catch (IOException e) {
            return "0.0.0";
        }
    }

    public String portalUrl() {
        String url = System.getProperty("launcher.portal",
                portal.isBlank() ? DEFAULT_PORTAL : portal).trim();
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    public Path games() {
        return gamesDir.isBlank() ? root.resolve("game") : Path.of(gamesDir);
    }

    public Path settingsFile() {
        return data.resolve("launcher.properties");
    }

    /** The launcher reuses the game's own settings file for the language. */
    public Path gameSettings() {
        return data.getParent().resolve("settings.properties");
    }

    public String lang() {
        String code = !language.isBlank() ? language : gameSetting("language");
        if (code == null || code.isBlank()) {
            code = Locale.getDefault().getLanguage();
        }
        // Anything not starting with "de" maps to "en": "de_AT" gives "de", "fr" gives "en".
        return code.toLowerCase(Locale.ROOT).startsWith("de") ? "de" : "en";
    }

    String gameSetting(String key) {
        var p = new Properties();
        // Read and written as ISO-8859-1 both ways, so the game's values round-trip unchanged; a
        // missing or unreadable file gives null.
        try (Reader r = Files.newBufferedReader(gameSettings(), StandardCharsets.ISO_8859_1)) {
            p.load(r);
        } catch (IOException e) {
            return null;
        }
        return p.getProperty(key);
    }

    /**
     * Writes a game preference into the game's existing settings file, keeping
     * everything else in it. Does nothing when the file does not exist yet.
     */
    void setGameSetting(String key, String value) {
        Path file = gameSettings();
        // The launcher never creates the game's file, only edits one that exists.
        if (!Files.isRegularFile(file)) return;
        var p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            p.load(r);
            p.setProperty(key, value);
        } catch (IOException e) {
            // A failed read skips the write, so a partly read file is never stored back over the
            // original.
            return;
        }
        try (var w = Files.newBufferedWriter(file, StandardCharsets.ISO_8859_1)) {
            // store() rewrites the whole file from the loaded keys, so comments and key order of
            // the original are not kept.
            p.store(w, NAME + " settings");
        } catch (IOException e) {
            Log.warn("could not write the game's " + key + ": " + e);
        }
    }

    void load() {
        var p = new Properties();
        // The launcher's own file is UTF-8, unlike the game's ISO-8859-1 file.
        try (Reader r = Files.newBufferedReader(settingsFile(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException ignored) {
            // a fresh install has no settings yet
        }
        language = p.getProperty("language", "");
        gamesDir = p.getProperty("gamesDir", "");
        portal = p.getProperty("portal", "");
        // Any value other than "true", ignoring case, reads as false.
        keepOpen = Boolean.parseBoolean(p.getProperty("keepOpen", "false"));
        offlineName = p.getProperty("offlineName", "");
        lastLogin = p.getProperty("lastLogin", "");
    }

    public void save() {
        var p = new Properties();
        p.setProperty("language", language);
        p.setProperty("gamesDir", gamesDir);
        p.setProperty("portal", portal);
        p.setProperty("keepOpen", Boolean.toString(keepOpen));
        p.setProperty("offlineName", offlineName);
        p.setProperty("lastLogin", lastLogin);
        try {
            Files.createDirectories(data);
            // write-then-rename: an interrupted store must not leave a truncated file
            var tmp = settingsFile().resolveSibling("launcher.properties.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                p.store(w, NAME + " launcher");
            }
            // Where the file system cannot move atomically this throws, and the settings stay
            // unsaved with only a warning.
            Files.move(tmp, settingsFile(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Log.warn("could not save launcher settings: " + e);
        }
    }
}
