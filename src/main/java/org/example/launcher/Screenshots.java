/*
 * Renders the launcher window with fixed sample data and saves one PNG per screen state, for each
 * chosen language. run picks the languages and ends the JVM with exit code 0, or 1 after logging a
 * failure. shoot builds a window whose action callbacks do nothing, then changes the shared model
 * step by step and calls shot after each change. shot pushes the model into the window and
 * captures it on the Swing event thread, so each image shows every field set so far, including
 * ones left over from earlier steps.
 */
package org.example.launcher;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.example.launcher.ui.LauncherFrame;
import org.example.launcher.ui.Model;

/** Boots the real window with sample data and writes a PNG of each screen. */
final class Screenshots
{
    private Screenshots() {}

    /**
     * Never returns, because both outcomes end in System.exit; an exception in any language stops
     * the whole run, and PNGs already written for earlier languages stay on disk.
     */
    static void run(Path directory)
    {
        try
        {
            Files.createDirectories(directory);
            var override = System.getProperty("launcher.lang");
            // -Dlauncher.lang=en, for example, yields only the en set; without the property both
            // languages are shot in order, German first.
            var languages = override != null ? List.of(override) : List.of("de", "en");
            for (var language : languages) shoot(directory, language);
        }
        catch (Exception e)
        {
            Log.error("screenshots failed", e);
            System.exit(1);
        }
        System.exit(0);
    }

    private static void shoot(Path directory, String language) throws Exception
    {
        // L10n.use must come before the L10n.t lookups below, because each string is resolved
        // once, when it is assigned to the model.
        LauncherFrame.awaitPreload();
        L10n.use(language);
        var model = new Model();
        model.launcherVersion = "1.0.0";
        model.portal = "https://portal.example";
        model.installed = "1.0.33";
        model.previous = "1.0.32";
        model.versions = List.of("1.0.33", "1.0.32");
        model.gamesDir = "C:\\Users\\Spieler\\AppData\\Local\\Programs\\Cragnarok\\game";
        model.sessionStore = L10n.t("settings.session_dpapi");
        model.canPlay = true;
        model.status = L10n.t("status.checking");
        // The values -1 here, 0.42f during the download and Float.NaN once ready follow the
        // Updater listener: -1 where no fraction is known, a fraction while bytes arrive, and NaN
        // with phases that have no transfer.
        model.progress = -1;
        model.loginPrefill = "";

        // A one-element array lets the lambda on the event thread hand the new frame back;
        // invokeAndWait makes sure it is filled before the next statement reads it.
        LauncherFrame[] windowRef = new LauncherFrame[1];
        // Every action is a no-op, so nothing shown during the shots can log in, launch or change
        // settings.
        SwingUtilities.invokeAndWait(() -> windowRef[0] = new LauncherFrame(model, new Model.Actions()
        {
            @Override public void login(String u, char[] p, boolean r) {}
            @Override public void register(String m, String n, char[] p, char[] p2, boolean a) {}
            @Override public void forgot(String email) {}
            @Override public void playOffline() {}
            @Override public void play() {}
            @Override public void logout() {}
            @Override public void showLogin() {}
            @Override public void language(String l) {}
            @Override public void changeGamesDir() {}
            @Override public void rollback() {}
            @Override public void retryUpdate() {}
            @Override public void keepOpen(boolean keepOpen) {}
            @Override public void openWeb(String path) {}
            @Override public void openGamesDir() {}
            @Override public void close() {}
        }));
        var window = windowRef[0];
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));

        var tag = language + "-";
        // Login while the update loads in the background.
        model.screen = Model.Screen.LOGIN;
        model.status = L10n.t("status.downloading", "1.0.33", 42, "72 MB / 171 MB");
        model.progress = 0.42f;
        model.updating = true;
        model.canPlay = false;
        // With tag "de-" this writes de-01-login.png; the number keeps the files in capture order.
        shot(window, directory, tag + "01-login");

        model.formError = L10n.t("error.invalid_credentials");
        shot(window, directory, tag + "02-login-error");
        // Cleared right after its shot because the model keeps every field, and the error would
        // otherwise also appear on the register and forgot screens.
        model.formError = "";

        model.screen = Model.Screen.REGISTER;
        shot(window, directory, tag + "03-register");

        model.screen = Model.Screen.FORGOT;
        shot(window, directory, tag + "04-forgot");
        model.formInfo = L10n.t("auth.forgot_sent");
        shot(window, directory, tag + "05-forgot-sent");
        model.formInfo = "";

        // Home screen with a signed-in player and news.
        model.screen = Model.Screen.HOME;
        model.name = "Brokkenstein";
        model.email = "brokk@example.org";
        model.level = 14;
        model.xpInLevel = 380;
        model.xpForNext = 620;
        model.rankTier = 2;
        model.rank = L10n.t("rank.jarl");
        model.rating = 1582;
        model.newsVersion = "1.0.33";
        model.newsDate = "26.09.2026";
        // Only "de" gets German sample text; any other language, including an override, gets the
        // English text.
        model.newsTitle = "de".equals(language) ? "Der Launcher ist da" : "The launcher has arrived";
        model.newsItems = "de".equals(language)
                ? List.of(
                        "**Launcher mit Konto:** anmelden, registrieren, Passwort zurücksetzen; das Spiel aktualisiert sich selbst.",
                        "**Neue Karte Bifröst-Brücke** mit drei Ebenen und Sprungfeldern.",
                        "Skadis Frostfallen halten jetzt zwei Sekunden länger.",
                        "Weniger Ruckler beim Laden großer Welten.")
                : List.of(
                        "**Launcher with accounts:** log in, register, reset your password; the game keeps itself up to date.",
                        "**New map Bifröst Bridge** with three levels and jump pads.",
                        "Skadi's frost traps now hold two seconds longer.",
                        "Less stutter when big worlds load.");
        // Optional news image, given as a file path via -Dlauncher.sampleGif.
        var gif = System.getProperty("launcher.sampleGif");
        if (gif != null)
        {
            var image = Toolkit.getDefaultToolkit().createImage(gif);
            new ImageIcon(image); // waits until the image is loaded
            model.newsGif = image;
        }
        shot(window, directory, tag + "06-home-updating");
        model.updating = false;
        model.canPlay = true;
        model.progress = Float.NaN;
        model.status = L10n.t("status.ready", "1.0.33", "1.0.32");
        shot(window, directory, tag + "07-home-ready");
        model.status = L10n.t("status.bad_hash", "1.0.34", "1.0.33");
        model.statusError = true;
        model.canRetry = true;
        shot(window, directory, tag + "08-home-bad-hash");

        model.statusError = false;
        // canRetry stays true from the bad-hash shot into the offline one and is cleared only
        // after it; the full name is restored afterwards so the settings shot shows it.
        model.canRetry = true;
        model.offline = true;
        model.serverDown = true;
        model.name = "Brokk";
        model.status = L10n.t("status.offline");
        shot(window, directory, tag + "09-home-offline");
        model.offline = false;
        model.serverDown = false;
        model.canRetry = false;
        model.name = "Brokkenstein";
        model.status = L10n.t("status.current", "1.0.33");

        model.back = Model.Screen.HOME;
        model.screen = Model.Screen.SETTINGS;
        shot(window, directory, tag + "10-settings");

        SwingUtilities.invokeAndWait(window::dispose);
    }

    private static void shot(LauncherFrame window, Path directory, String name)
            throws Exception
    {
        // refresh runs first on the event thread to copy the model changes, made on this thread,
        // into the window; the sleep gives queued repaints time before snapshot captures the
        // image, also on the event thread.
        SwingUtilities.invokeAndWait(window::refresh);
        Thread.sleep(250); // Let the window settle before capturing.
        BufferedImage[] image = new BufferedImage[1];
        SwingUtilities.invokeAndWait(() -> image[0] = window.snapshot());
        ImageIO.write(image[0], "png", directory.resolve(name + ".png").toFile());
    }
}
