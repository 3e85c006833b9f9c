/*
 * Checks Env settings persistence, language resolution and editing of the game's own settings file
 * inside a temporary folder. Each env() call builds a new Env on root and home/launcher and loads
 * what was saved, as a restart would.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvTest {

    @TempDir
    Path dir;

    private Env env() {
        var env = new Env(dir.resolve("root"), dir.resolve("home/launcher"));
        env.load();
        return env;
    }

    @Test
    void settingsSurviveARestart() {
        var env = env();
        env.language = "de";
        // A folder name with umlauts and a space checks that non-ASCII paths survive saving.
        env.gamesDir = dir.resolve("Spiele äöü").toString();
        env.keepOpen = true;
        env.offlineName = "Brokk";
        env.lastLogin = "brokk@example.org";
        env.save();

        var again = env();
        assertEquals("de", again.language);
        assertEquals(dir.resolve("Spiele äöü"), again.games());
        assertTrue(again.keepOpen);
        assertEquals("Brokk", again.offlineName);
        assertEquals("brokk@example.org", again.lastLogin);
        // An Env on another home, with nothing saved, falls back to root/game.
        assertEquals(dir.resolve("root/game"), new Env(dir.resolve("root"), dir.resolve("other")).games());
    }

    @Test
    void languageComesFromTheSettingThenTheGame() throws IOException {
        var env = env();
        env.language = "de_AT";
        // A regional German tag resolves to de, while an unsupported language resolves to en.
        assertEquals("de", env.lang());
        env.language = "fr";
        assertEquals("en", env.lang());

        env.language = "";
        // The game settings file lies in home, which must exist before it can be written.
        Files.createDirectories(dir.resolve("home"));
        Files.writeString(env.gameSettings(), "language=de\nname=Brokk\n");
        assertEquals("de", env.lang());
    }

    @Test
    void gameSettingsAreEditedNeverCreated() throws IOException {
        var env = env();
        env.setGameSetting("language", "en");
        assertFalse(Files.exists(env.gameSettings()));

        Files.createDirectories(dir.resolve("home"));
        // Written in ISO-8859-1; after the edit the name must still read back with its ö.
        Files.writeString(env.gameSettings(), "name=J\u00f6rd\nlanguage=de\n", StandardCharsets.ISO_8859_1);
        env.setGameSetting("language", "en");
        assertEquals("en", env.gameSetting("language"));
        assertEquals("J\u00f6rd", env.gameSetting("name"));
    }
}
