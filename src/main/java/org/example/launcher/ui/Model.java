package org.example.launcher.ui;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the launcher views show, as plain data. {@link Actions} is the seam the launcher
 * core plugs into.
 */
public final class Model {

    public enum Screen {
        LOGIN, REGISTER, FORGOT, HOME, SETTINGS
    }

    // ── navigation ───────────────────────────────────────────────────────────
    public Screen screen = Screen.LOGIN;
    /** Where the settings panel returns to. */
    public Screen back = Screen.LOGIN;
    public boolean busy;
    /** Inline form error, shown under whichever form is active. */
    public String formError = "";
    /** Inline non-error notice. */
    public String formInfo = "";

    // ── login ────────────────────────────────────────────────────────────────
    public String loginPrefill = "";
    public boolean remember = true;

    // ── status / boot progress ───────────────────────────────────────────────
    public String status = "";
    /** 0..1 for a determinate boot bar, NaN for indeterminate. */
    public float progress = Float.NaN;
    public boolean statusError;
    public boolean canRetry;

    // ── installation ─────────────────────────────────────────────────────────
    public String installed;        // primary version on disk
    public String previous;         // previous version
    /**
     * Starts empty rather than null, so views can iterate it before any data arrives.
     */
    public List<String> versions = new ArrayList<>();
    public boolean canPlay;
    public boolean updating;
    public boolean gameRunning;
    public boolean offline;
    public boolean serverDown;

    // ── account ──────────────────────────────────────────────────────────────
    public String name = "";
    public int level;
    public long xpInLevel;
    public long xpForNext;
    public String rank = "";
    /** Rank tier index, or {@code -1} if unknown. */
    public int rankTier = -1;
    public int rating;
    public String email = "";

    // ── news ─────────────────────────────────────────────────────────────────
    public String newsVersion = "";
    public String newsDate = "";
    public String newsTitle = "";
    public List<String> newsItems = new ArrayList<>();
    /** The current news' animated image, or {@code null} when it has none. */
    public Image newsGif;

    // ── settings ─────────────────────────────────────────────────────────────
    public String gamesDir = "";
    public String launcherVersion = "";
    /** Portal URL, for the support links. */
    public String portal = "";
    /** Human-readable location of the session store, for the settings panel. */
    public String sessionStore = "";
    /** Stay open on launch instead of exiting. */
    public boolean keepOpen;

    // ── the things a view can do, implemented by the launcher core ───────────
    public interface Actions {
        /**
         * Passwords are passed as char[] so the implementation can overwrite them once used, which
         * a String does not allow.
         */
        void login(String username, char[] password, boolean remember);
        /**
         * repeat is handed over unchecked, leaving any comparison with password to the
         * implementation.
         */
        void register(String email, String name, char[] password, char[] repeat, boolean remember);
        void forgot(String email);
        void playOffline();

        void play();
        void logout();
        void showLogin();
        void language(String code);

        void changeGamesDir();
        void rollback();
        void retryUpdate();
        void keepOpen(boolean keepOpen);
        void openWeb(String path);
        void openGamesDir();
        void close();
    }
}
