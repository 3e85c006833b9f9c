/*
 * Runs the desktop launcher: it wires the portal client, account, session store and game installs
 * to a shared Model, and answers every UI action declared by Model.Actions. main handles the
 * special modes (glyph baking, screenshots), then creates a Launcher on the Swing event thread.
 * Blocking work (session restore, news, login, registration, game tickets, watching the game) runs
 * on one daemon work thread, and its results are posted back through ui, so Model fields are
 * written on the event thread and followed by refresh. A separate update thread runs Updater,
 * which reports phases to onUpdate; onUpdate turns them into status text, progress and retry
 * flags. play starts the game as a child process, and if it crashes early, offers a rollback to
 * the previous install.
 */
package org.example.launcher;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.example.launcher.ui.Hud2D;
import org.example.launcher.ui.LauncherFrame;
import org.example.launcher.ui.Model;

/**
 * Controller behind LauncherFrame. The frame reads the Model on refresh, and this class writes it
 * and then calls refresh, either directly in an action or through a task posted with ui.
 */
public final class Launcher implements Model.Actions
{
    private final Env env;
    private final Portal portal;
    private final Account account;
    private final SecureStore store;
    /**
     * Not final because changeGamesDir swaps in a new Installs for the chosen directory and clears
     * updater along with it.
     */
    private Installs installs;
    /**
     * Shared with LauncherFrame, which renders whatever these fields hold on each refresh.
     */
    private final Model model = new Model();

    private LauncherFrame frame;
    /**
     * One thread runs tasks in submission order, so cleanup, restore and news run one after
     * another, and a logout queues behind any pending login. Daemon threads do not keep the JVM
     * alive on exit.
     */
    private final ExecutorService work =
        Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "launcher-work"));
    /**
     * Thread running Updater.run; startUpdate checks it is alive so two update runs never overlap.
     */
    private volatile Thread updateThread;
    /**
     * True from start until restore posts its result. onUpdate and testHooks check it so that
     * nothing auto-logs in or goes offline while the remembered session is still being checked.
     */
    private volatile boolean restoring;
    /**
     * Last phase reported by the updater, null until the first report; statusText rebuilds the
     * status from these fields, so a language change can re-render it.
     */
    private Updater.Phase phase;
    private String phaseVersion = "", phaseDetail = "";
    /**
     * NaN until the updater reports a progress value.
     */
    private float phaseProgress = Float.NaN;

    /**
     * Created lazily by updaterFor and dropped when the games directory changes, so the next run
     * is built against the new Installs.
     */
    private Updater updater;

    /**
     * Session data is kept in session.bin under the data directory; Account uses both the portal
     * and that store.
     */
    private Launcher(Env env)
    {
        this.env = env;
        this.portal = new Portal(env.portalUrl());
        this.store = new SecureStore(env.data.resolve("session.bin"));
        this.account = new Account(portal, store);
        this.installs = new Installs(env.games());
    }

    public static void main(String[] args)
    {
        // Set first so LauncherFrame.mark timings count from process start.
        LauncherFrame.startNanos = System.nanoTime();
        // bake the glyph atlas into the given path and quit
        if (args.length == 2 && args[0].equals("--bake-glyphs"))
        {
            try
            {
                Hud2D.bakeGlyphs(Path.of(args[1]));
                System.out.println("baked glyphs -> " + args[1]);
                // Exits so that no launcher window is opened in this mode.
                System.exit(0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        }

        LauncherFrame.preload();
        Env env = Env.detect();
        // Logging is pointed at launcher.log in the data directory before the first message is
        // written.
        Log.to(env.data.resolve("launcher.log"));
        Log.info("Cragnarok launcher " + env.version + ", root " + env.root
            + ", portal " + env.portalUrl());
        // The language is chosen before any window text is built.
        L10n.use(env.lang());

        // antialiased text rendering for the Swing UI
        System.setProperty("awt.useSystemAAFontSettings", "on");

        // screenshot mode renders its screens and returns without opening the launcher window
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("--screenshots") && i + 1 < args.length)
            {
                Screenshots.run(Path.of(args[i + 1]));
                return;
            }
        }
        LauncherFrame.mark("main done");
        // The Launcher is constructed and started on the event thread, so start can build Swing
        // components directly.
        SwingUtilities.invokeLater(() -> new Launcher(env).start());
    }

    /**
     * Daemon threads so that background work never keeps the JVM alive after the window closes.
     */
    private static Thread daemon(Runnable runnable, String name)
    {
        Thread t = new Thread(runnable, name);

        t.setDaemon(true);

        return t;
    }

    /**
     * Order matters: the Model is filled before the frame is built, the frame is shown, then
     * cleanup, the update run, session restore and news loading are started.
     */
    private void start()
    {
        model.launcherVersion = env.version;
        model.portal = portal.base();
        model.keepOpen = env.keepOpen;
        model.loginPrefill = env.lastLogin;
        // Filled before the frame exists, so the first paint already shows the installed version.
        fillInstalls();
        LauncherFrame.mark("start");

        frame = new LauncherFrame(model, this);
        LauncherFrame.mark("frame built");
        frame.setVisible(true);
        LauncherFrame.mark("visible");
        snap("start");

        // remove launcher files left behind by a self-update; the updater is made here, on the
        // event thread, so the work thread cannot make a second one that never runs
        Updater cleaner = updaterFor();
        // Queued first, so it runs on the work thread before restore and loadNews.
        work.submit(() ->
        {
            try
            {
                cleaner.cleanupLaunchers();
            }
            catch (Exception e)
            {
                Log.warn("launcher cleanup: " + e);
            }
        });

        // Runs on its own thread, not the work queue, so a long download does not delay login or
        // news.
        startUpdate();

        // restore the session in the background
        restoring = true;
        // busy stays set until restore posts one of its three outcomes.
        model.busy = true;
        refresh();
        work.submit(this::restore);
        work.submit(this::loadNews);

        // test/screenshot mode: exit after the given number of seconds
        Integer exitAfter = Integer.getInteger("launcher.exitAfter");
        if (exitAfter != null)
        {
            Timer t = new Timer(exitAfter * 1000, e ->
            {
                Log.info("exitAfter reached");
                System.exit(0);
            });
            // One shot: the timer fires once and exits the process.
            t.setRepeats(false);
            t.start();
        }
    }

    /**
     * Lazy, so every caller shares one Updater until changeGamesDir clears it.
     */
    private Updater updaterFor()
    {
        if (updater == null)
            updater = new Updater(env, portal, installs, this::onUpdate);

        return updater;
    }

    /**
     * Three outcomes: a restored session goes to loggedIn; a Portal.Failure shows the cached
     * profile offline; a false result goes to the login screen. Each one clears restoring and busy
     * on the event thread.
     */
    private void restore()
    {
        try
        {
            if (account.restore())
            {
                Log.info("logged in again as " + account.name());
                ui(this::loggedIn);

                return;
            }
        }
        catch (Portal.Failure e)
        {
            // server unreachable: show the remembered profile but stay offline
            Log.info("server unreachable, remembered profile shown offline");
            // Read here on the work thread, so the file I/O stays off the event thread.
            Map<String, Object> cached = cachedProfile();
            ui(() ->
            {
                restoring = false;
                model.busy = false;
                // goOffline sets a local name first; a cached profile then replaces it with the
                // stored profile name.
                goOffline(true);

                if (cached != null)
                    profileFrom(cached);

                refresh();
                testHooks();
            });

            return;
        }

        ui(() ->
        {
            restoring = false;
            model.busy = false;
            model.screen = Model.Screen.LOGIN;
            refresh();
            testHooks();
        });
    }

    // ---- transitions -----------------------------------------------------

    private void loggedIn()
    {
        // Clearing restoring here also releases the guards in onUpdate and testHooks.
        restoring = false;
        model.busy = false;
        model.offline = false;
        model.formError = "";
        model.formInfo = "";
        // The profile is cached as well, so a later start without the server can still show it.
        profileFrom(account.me);
        cacheProfile(account.me);
        model.screen = Model.Screen.HOME;
        // The label depends on how the store keeps the session, as reported by store.sealed().
        model.sessionStore = store.sealed()
            ? L10n.t("settings.session_dpapi")
            : L10n.t("settings.session_file");

        refresh();
        testHooks();
    }

    /**
     * Copies name, email, level, XP and rank into the Model. A null profile leaves the Model
     * unchanged.
     */
    private void profileFrom(Map<String, Object> p)
    {
        if (p == null)
            return;

        model.name = Json.str(p, "name", "");
        model.email = Json.str(p, "email", "");

        // Levels below 1 are raised to 1.
        model.level = (int) Math.max(1, Json.num(p, "level", 1));

        long xp = Json.num(p, "xp", 0);
        long levelXp = totalXpFor(model.level);
        model.xpForNext = xpForNext(model.level);
        // Example: level 3 and xp 400 give totalXpFor(3) = 100 + 140 = 240, so xpInLevel = 160 of
        // xpForNext(3) = 180. If xp is below the level total, it is taken as already counted
        // within the level.
        model.xpInLevel = xp >= levelXp ? xp - levelXp : xp;
        // Rank fields are reset first, so a profile without rank data shows no rank left over from
        // before.
        model.rank = "";
        model.rankTier = -1;
        model.rating = 0;

        // rank may come as "ranks" or "rank": a list, a map of rank maps,
        // a direct { tier, rating } map, or a plain string
        Object rank = p.get("ranks");

        if (rank == null)
            rank = p.get("rank");

        // Example: {"ranks":[{"ranked":{"tier":"Jarl","rating":1500}}]} takes the first list
        // entry, then its "ranked" map, and gives rating 1500 and tier index 2.
        if (rank instanceof List<?> l && !l.isEmpty())
            rank = l.getFirst();

        // A map with neither tier nor rating is a container of rank maps, not a rank itself.
        if (rank instanceof Map<?, ?> r0 && !r0.containsKey("tier") && !r0.containsKey("rating"))
        {
            // prefer the "ranked" entry, otherwise the first nested map
            Object ranked = r0.get("ranked");
            rank = ranked != null ? ranked
                : r0.values().stream().filter(v -> v instanceof Map).findFirst().orElse(null);
        }

        if (rank instanceof Map<?, ?> r)
        {
            // Unchecked cast: the keys are taken to be strings, as Json.num expects.
            var m = (Map<String, Object>) r;
            model.rating = (int) Json.num(m, "rating", 0);
            Object tier = m.get("tier");

            // tier is either an index into TIERS or a tier name
            if (tier instanceof Number n)
                model.rankTier = n.intValue();
            else if (tier instanceof String s)
            {
                // Matched in lower case, so "JARL" and "jarl" both map to index 2.
                int i = TIERS.indexOf(s.toLowerCase(Locale.ROOT));

                if (i >= 0)
                    model.rankTier = i;
                else
                    model.rank = s;
            }

            // Only filled when no literal name was set; a numeric tier outside 0 to 5, or no tier
            // at all, shows the unranked label.
            if (model.rank.isEmpty())
                model.rank = L10n.t(model.rankTier >= 0 && model.rankTier < TIERS.size()
                    ? "rank." + TIERS.get(model.rankTier) : "rank.unranked");
        }
        else if (rank instanceof String s0)
            model.rank = s0;
    }

    // tier names, in order of hierarchy
    private static final List<String> TIERS =
        List.of("thrall", "karl", "jarl", "einherjer", "valkyrie", "valhalla");

    // XP curve: level n costs 100 + 40*(n-1) XP, capped at level 99
    static long xpForNext(int level)
    {
        return level >= 99 ? 0 : 100 + 40L * (Math.max(1, level) - 1);
    }

    /**
     * Sum of the costs of every level below the given one: level 1 gives 0 and level 3 gives 100 +
     * 140 = 240. The loop stops at 98, so any level above 99 yields the same total as 99.
     */
    static long totalXpFor(int level)
    {
        long sum = 0;

        for (int l = 1; l < Math.min(level, 99); l++)
            sum += xpForNext(l);

        return sum;
    }

    // ---- profile cache (offline display, E-Mail never on disk) -----------

    private Path profileCache()
    {
        // Stored next to the news cache under the data directory.
        return env.data.resolve("cache").resolve("profile.json");
    }

    /**
     * Write failures are only logged; offline display then falls back to the local name.
     */
    private void cacheProfile(Map<String, Object> p)
    {
        if (p == null)
            return;

        try
        {
            java.nio.file.Files.createDirectories(profileCache().getParent());

            // Works on a copy, so removing the email does not alter account.me.
            Map<String, Object> copy = new LinkedHashMap<>(p);
            copy.remove("email");
            java.nio.file.Files.writeString(profileCache(), Json.write(copy),
                java.nio.charset.StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            Log.warn("profile cache: " + e);
        }
    }

    /**
     * Returns null on any failure, including a missing file; profileFrom ignores null.
     */
    private Map<String, Object> cachedProfile()
    {
        try
        {
            return Json.obj(java.nio.file.Files.readString(profileCache(),
                java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Each test hook fires at most once per run: loginTried for login, register or forgot, and
     * played for the automatic play.
     */
    private boolean loginTried;
    private boolean played;

    /**
     * Switches to the offline home screen with a local player name.
     */
    private void goOffline(boolean serverDown)
    {
        model.offline = true;
        // Sticky here: only onUpdate clears serverDown, once an update round gets through.
        model.serverDown = serverDown || model.serverDown;

        // Name source order: the offline name from Env, then the game setting "name", then the OS
        // user name.
        String name = !env.offlineName.isBlank() ? env.offlineName : env.gameSetting("name");

        if (name == null || name.isBlank())
            name = System.getProperty("user.name", "").replaceAll("[^A-Za-z0-9_-]", "");

        // Cut to at most 16 characters.
        model.name = name.length() > 16 ? name.substring(0, 16) : name;
        model.screen = Model.Screen.HOME;
    }

    // ---- login / register / forgot ---------------------------------------

    @Override
    public void login(String identity, char[] password, boolean keep)
    {
        // The empty check runs before busy, so the form stays enabled and the password is still
        // wiped.
        if (identity.isEmpty() || password.length == 0)
        {
            formError("auth.error.empty");
            LauncherFrame.wipe(password);
            return;
        }

        busy();
        // the portal call needs the password as a String; the char array is wiped right away
        String secret = new String(password);
        LauncherFrame.wipe(password);

        work.submit(() ->
        {
            try
            {
                account.login(identity, secret, keep);
                Log.info("logged in as " + account.name());
                // Saved only after a successful login, so the prefill always holds an identity
                // that worked.
                env.lastLogin = identity;
                env.save();
                ui(this::loggedIn);
            }
            catch (Portal.Failure e)
            {
                // Portal errors are shown on the event thread through failed.
                ui(() -> failed(e));
            }
        });
    }

    @Override
    public void register(String email, String name, char[] password, char[] repeat, boolean keep)
    {
        // Both arrays are wiped before any check, so every return path leaves them cleared.
        String pw = new String(password);
        String rp = new String(repeat);
        LauncherFrame.wipe(password);
        LauncherFrame.wipe(repeat);

        // Checks run in order and the first one that fails sets the form error: empty fields,
        // email shape, name, password length, repeat mismatch.
        if (email.isEmpty() || name.isEmpty() || pw.isEmpty())
        {
            formError("auth.error.empty");
            return;
        }

        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        {
            formError("auth.error.email");

            return;
        }
        // 3 to 16 letters, digits, underscores or hyphens; "ab" fails as too short.
        if (!name.matches("[A-Za-z0-9_\\-]{3,16}"))
        {
            formError("auth.error.name");

            return;
        }
        if (pw.length() < 8)
        {
            formError("auth.error.short");

            return;
        }
        if (!pw.equals(rp))
        {
            formError("auth.error.repeat");

            return;
        }

        busy();

        work.submit(() ->
        {
            try
            {
                account.register(email, pw, name, keep);
                Log.info("registered " + account.name());
                ui(this::loggedIn);
            }
            catch (Portal.Failure e)
            {
                ui(() -> failed(e));
            }
        });
    }

    @Override
    public void forgot(String email)
    {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        {
            formError("auth.error.email");

            return;
        }

        busy();

        work.submit(() ->
        {
            try
            {
                portal.forgot(email);
                // Success shows an info line, not an error, and leaves the screen unchanged.
                ui(() ->
                {
                    model.busy = false;
                    model.formError = "";
                    model.formInfo = L10n.t("auth.forgot_sent");
                    refresh();
                });
            }
            catch (Portal.Failure e)
            {
                ui(() -> failed(e));
            }
        });
    }

    /**
     * Sets busy and clears old messages before a portal call is queued.
     */
    private void busy()
    {
        model.busy = true;
        model.formError = "";
        model.formInfo = "";
        refresh();
    }

    /**
     * Clears busy, so the form can be used again right away.
     */
    private void formError(String key)
    {
        model.busy = false;
        model.formInfo = "";
        model.formError = L10n.t(key);
        refresh();
    }

    /**
     * Message choice: the localized "error.<code>" text if that key exists, else the credentials
     * message for HTTP 401, else a generic text holding the exception message, or the code when
     * the message is null.
     */
    private void failed(Portal.Failure e)
    {
        model.busy = false;
        model.formInfo = "";
        String key = "error." + e.code;

        model.formError = L10n.has(key) ? L10n.t(key)
            : e.status == 401 ? L10n.t("error.invalid_credentials")
            : L10n.t("error.other", e.getMessage() == null ? e.code : e.getMessage());

        Log.info("form failed: " + e.code + " (" + e.status + ")");
        refresh();
    }

    @Override
    public void playOffline()
    {
        goOffline(false);
        refresh();
        testHooks();
    }

    @Override
    public void showLogin()
    {
        model.screen = Model.Screen.LOGIN;
        model.formError = "";
        model.formInfo = "";
        refresh();
    }

    @Override
    public void logout()
    {
        work.submit(account::logout);
        model.offline = false;
        model.name = "";
        model.screen = Model.Screen.LOGIN;
        model.sessionStore = "";
        refresh();
    }

    // ---- update -----------------------------------------------------------

    private void startUpdate()
    {
        if (updateThread != null && updateThread.isAlive())
            return;

        Thread t = daemon(updaterFor()::run, "launcher-update");
        updateThread = t;
        // updating stays true until the updater's first report replaces it.
        model.updating = true;
        model.canRetry = false;

        t.start();
    }

    /**
     * Called by the updater from its own thread; every change is posted to the event thread.
     */
    private void onUpdate(Updater.Phase ph, String version, float progress, String detail)
    {
        ui(() ->
        {
            phase = ph;
            phaseVersion = version == null ? "" : version;
            phaseProgress = progress;
            phaseDetail = detail == null ? "" : detail;

            boolean working = ph == Updater.Phase.CHECKING || ph == Updater.Phase.LAUNCHER
                || ph == Updater.Phase.DOWNLOADING || ph == Updater.Phase.VERIFYING
                || ph == Updater.Phase.INSTALLING || ph == Updater.Phase.RESTART;

            // CHECKING counts as working but not as updating, so play stays possible while the
            // check runs.
            model.updating = working && ph != Updater.Phase.CHECKING;

            if (ph == Updater.Phase.OFFLINE)
                model.serverDown = true;
            else if (ph != Updater.Phase.CHECKING)
                model.serverDown = false; // a finished round proves reachability

            // Retry is offered only after OFFLINE, BAD_HASH or FAILED.
            model.canRetry = ph == Updater.Phase.OFFLINE || ph == Updater.Phase.BAD_HASH
                || ph == Updater.Phase.FAILED;

            // Must follow the updating change above: canPlay is derived from it, and statusText
            // then uses the freshly read installed version.
            fillInstalls();
            statusText();

            if (ph == Updater.Phase.RESTART)
            {
                // give the status a moment to show before restarting
                Timer t = new Timer(900, e -> restart());
                t.setRepeats(false);
                t.start();
            }

            // with launcher.autoOffline, go offline as soon as the server is known to be unreachable
            if (ph == Updater.Phase.OFFLINE && !restoring && !account.loggedIn()
                && model.screen == Model.Screen.LOGIN && Boolean.getBoolean("launcher.autoOffline"))
                playOffline();

            refresh();
            snap("update-" + ph.name().toLowerCase(Locale.ROOT));
            // Hooks only run once a phase has settled, not during download or install.
            if (!working)
                testHooks();
        });
    }

    /**
     * Returns early until the updater has reported a phase.
     */
    private void statusText()
    {
        if (phase == null)
            return;

        String v = phaseVersion;
        // Progress is clamped at 0; 0.374 gives 37, and NaN rounds to 0.
        int pct = Math.round(Math.max(0, phaseProgress) * 100);
        model.statusError = phase == Updater.Phase.BAD_HASH || phase == Updater.Phase.FAILED;

        // -1 marks an indeterminate bar, NaN means no progress value; the other phases carry the
        // reported fraction.
        model.progress = switch (phase)
        {
            case DOWNLOADING, INSTALLING, LAUNCHER -> phaseProgress;
            case CHECKING, VERIFYING -> -1; // indeterminate
            default -> Float.NaN;
        };

        model.status = switch (phase)
        {
            case CHECKING -> L10n.t("status.checking");
            // With nothing installed the text says so; detail "skipped" (set by rollback) chooses
            // the skipped text over the current-version text.
            case UP_TO_DATE -> model.installed == null ? L10n.t("status.none")
                : "skipped".equals(phaseDetail)
                    ? L10n.t("status.skipped", model.installed)
                    : L10n.t("status.current", model.installed);
            case RESTART -> L10n.t("status.restart", v);
            // An empty detail means a first install; otherwise the detail is passed as the second
            // value.
            case READY -> phaseDetail.isEmpty()
                ? L10n.t("status.ready_first", v)
                : L10n.t("status.ready", v, phaseDetail);
            case DOWNLOADING -> L10n.t("status.downloading", v, pct, phaseDetail);
            case INSTALLING -> L10n.t("status.installing", v, pct);
            case VERIFYING -> L10n.t("status.verifying", v);
            case BAD_HASH -> phaseDetail.isEmpty()
                ? L10n.t("status.bad_hash_none", v)
                : L10n.t("status.bad_hash", v, phaseDetail);
            case OFFLINE -> L10n.t(model.installed != null ? "status.offline" : "status.offline_none");
            case LAUNCHER -> L10n.t("status.launcher", v, pct);
            case FAILED -> L10n.t("status.failed", phaseDetail);
        };
    }

    /**
     * canPlay requires an installed version and no running update, so it must be recomputed
     * whenever model.updating changes.
     */
    private void fillInstalls()
    {
        model.installed = installs.current();
        model.previous = installs.previous();
        model.versions = installs.installed();
        model.gamesDir = installs.dir().toString();
        model.canPlay = model.installed != null && !model.updating;
    }

    @Override
    public void retryUpdate()
    {
        startUpdate();
        refresh();
    }

    /**
     * The jpackage.app-path property is set when the process was started from a packaged jpackage
     * application. The new process starts in that file's directory and this one exits; without the
     * property, the update is only logged.
     */
    private void restart()
    {
        String app = System.getProperty("jpackage.app-path");

        try
        {
            if (app != null)
            {
                Log.info("restarting " + app);
                new ProcessBuilder(app).directory(new File(app).getParentFile()).start();
                System.exit(0);
            }
            else
                Log.warn("self-update ready but not started from an installed launcher; restart by hand");
        }
        catch (Exception e)
        {
            Log.error("restart failed", e);
        }
    }

    @Override
    public void rollback()
    {
        try
        {
            // Read before the rollback, so the status can name both the old and the new version.
            String from = installs.current();

            if (installs.rollback())
            {
                fillInstalls();
                // Set so that a later statusText call, for example after a language change, shows
                // the skipped state instead of a stale phase.
                phase = Updater.Phase.UP_TO_DATE;
                phaseDetail = "skipped";
                model.status = L10n.t("status.rolled_back", model.installed, from);
                model.statusError = false;
                model.progress = Float.NaN;
                // A false result from rollback leaves the Model unchanged; exceptions are only
                // logged.
                refresh();
            }
        }
        catch (Exception e)
        {
            Log.error("rollback failed", e);
        }
    }

    // ---- news --------------------------------------------------------------

    private void loadNews()
    {
        Path dir = env.data.resolve("cache");
        List<Object> entries;

        try
        {
            entries = portal.changelog();

            // The cache is written only after a successful fetch; a cache that cannot be written
            // keeps the fresh news.
            try
            {
                java.nio.file.Files.createDirectories(dir);
                java.nio.file.Files.writeString(dir.resolve("changelog.json"),
                    Json.write(entries), java.nio.charset.StandardCharsets.UTF_8);
            }
            catch (java.io.IOException ignored)
            {
            }
        }
        catch (Exception e)
        {
            try
            {
                var cached = Json.parse(java.nio.file.Files.readString(
                    dir.resolve("changelog.json"), java.nio.charset.StandardCharsets.UTF_8));
                // A cache that does not hold a list counts as empty, and the method returns below.
                entries = cached instanceof List<?> l ? (List<Object>) l : List.of();
            }
            catch (Exception e2)
            {
                return;
            }
        }

        if (entries.isEmpty())
            return;

        Object top = entries.getFirst();
        String version = Json.str(top, "version", "");
        String date = Json.str(top, "date", "");
        String title = Json.str(top, "title", "");
        List<String> items = new ArrayList<>();
        String gif = null;

        // Items are plain strings or maps with "text"; the first "gif" among the items wins, then
        // the entry's own "gif".
        for (Object item : Json.list(top, "items"))
        {
            if (item instanceof String s)
                items.add(s);
            else
            {
                items.add(Json.str(item, "text", ""));

                if (gif == null)
                    gif = Json.str(item, "gif", null);
            }
        }

        if (gif == null)
            gif = Json.str(top, "gif", null);

        // Loaded here on the work thread, so the event thread only receives a ready image.
        Image image = gif == null ? null : gifImage(gif, dir);

        ui(() ->
        {
            model.newsVersion = version;
            model.newsDate = date;
            model.newsTitle = title;
            model.newsItems = items;
            model.newsGif = image;
            refresh();
        });
    }

    // gifs are cached under a hash of their path
    private Image gifImage(String path, Path dir)
    {
        try
        {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                .digest(path.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Path file = dir.resolve(HexFormat.of().formatHex(hash).substring(0, 16) + ".gif");

            Image image = null;

            if (!java.nio.file.Files.isRegularFile(file))
            {
                byte[] fetched = portal.bytes(path);

                try
                {
                    java.nio.file.Files.write(file, fetched);
                }
                catch (java.io.IOException e)
                {
                    // A cache that cannot be written still shows the fetched gif.
                    image = Toolkit.getDefaultToolkit().createImage(fetched);
                }
            }

            if (image == null)
                image = Toolkit.getDefaultToolkit().createImage(file.toString());

            // ImageIcon waits for loading through a MediaTracker, so the returned image is
            // complete.
            new ImageIcon(image); // waits until the image is loaded

            return image;
        }
        catch (Exception e)
        {
            Log.info("news gif: " + e.getMessage());
            return null;
        }
    }

    // ---- play ---------------------------------------------------------------

    @Override
    public void play()
    {
        // Stops a second start while a game runs or while play is not allowed.
        if (!model.canPlay || model.gameRunning)
            return;

        String version = installs.current();
        Path exe = installs.exe(version);
        // Set on the event thread before the task is queued, so repeated clicks hit the guard
        // above.
        model.gameRunning = true;
        model.status = L10n.t("status.starting", version);
        refresh();

        // Captured here on the event thread; the task only reads the captured value.
        boolean online = !model.offline && account.loggedIn();

        work.submit(() ->
        {
            List<String> args = new ArrayList<>();

            if (online)
            {
                try
                {
                    // A failed ticket request is logged, and name and lobby are still passed.
                    String ticket = account.gameTicket();
                    args.add("--ticket");
                    args.add(ticket);
                }
                catch (Portal.Failure e)
                {
                    // no ticket: start the game without one
                    Log.warn("no game ticket (" + e.code + "): starting without");
                }

                args.add("--name");
                args.add(account.name());
                args.add("--lobby");
                args.add(lobby());
            }

            // extra game arguments, separated by whitespace or commas
            String extra = System.getProperty("launcher.gameArgs", "").trim();

            // Example: "-w 1280,-h 720" becomes the four arguments -w, 1280, -h and 720.
            if (!extra.isEmpty())
                args.addAll(List.of(extra.split("[\\s,]+")));

            try
            {
                List<String> cmd = new ArrayList<>();
                cmd.add(exe.toString());
                cmd.addAll(args);

                // The ticket value is masked in the log: "--ticket abc --name x" is logged as
                // "--ticket <ticket> --name x".
                Log.info("starting " + exe + " " + String.join(" ", args)
                    .replaceAll("(--ticket )\\S+", "$1<ticket>"));

                Path out = env.data.resolve("game-output.log");
                java.nio.file.Files.createDirectories(out.getParent());

                // Runs from the executable's directory, with stdout and stderr merged into
                // game-output.log, which is replaced on each start.
                Process process = new ProcessBuilder(cmd)
                    .directory(exe.getParent().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(out.toFile())
                    .start();

                ui(() ->
                {
                    snap("play");

                    // Kept open means minimized; otherwise the window is hidden until watch shows
                    // it again.
                    if (model.keepOpen)
                        frame.setState(Frame.ICONIFIED);
                    else
                        frame.setVisible(false);
                });

                // Blocks this work thread until the game ends or the launcher exits, so queued
                // tasks wait behind it.
                watch(process, version);
            }
            catch (Exception e)
            {
                Log.error("could not start the game", e);
                ui(() ->
                {
                    model.gameRunning = false;
                    // On failure the window is shown again and the reason goes into the status.
                    model.status = L10n.t("status.start_failed", String.valueOf(e.getMessage()));
                    model.statusError = true;
                    frame.setVisible(true);
                    refresh();
                });
            }
        });
    }

    // server address: property > updater info > portal host
    private String lobby()
    {
        // A system property wins, then the updater's info, then the portal host.
        String v = System.getProperty("launcher.lobby");

        if (v == null && updater != null && updater.info != null)
            v = Json.str(updater.info, "lobby", null);

        if (v == null || v.isBlank())
        {
            try
            {
                // Uses the portal host with a fixed port, and a fixed fallback address when the
                // base cannot be parsed.
                v = URI.create(portal.base()).getHost() + ":27016";
            }
            catch (Exception e)
            {
                v = "game-server.example:27016";
            }
        }

        // Trimmed, so stray whitespace from the property or info does not reach the game's
        // arguments.
        return v.trim();
    }

    private void watch(Process process, String version) throws InterruptedException
    {
        long started = System.currentTimeMillis();

        // wait briefly for an early exit; if the game keeps running the launcher quits unless kept open
        boolean ended = process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);

        if (!ended && !model.keepOpen && !Boolean.getBoolean("launcher.exitAfterGame"))
        {
            Log.info("game runs; launcher quits");
            System.exit(0);
        }

        if (!ended)
        {
            process.waitFor();
        }

        // Example: exit code 1 after 5 s counts as a crash, while exit code 1 after 60 s only
        // refreshes the normal status.
        int code = process.exitValue();
        long seconds = (System.currentTimeMillis() - started) / 1000;
        Log.info("game ended with " + code + " after " + seconds + " s");

        // immediate non-zero exit counts as a crash; offer rollback
        boolean crash = code != 0 && seconds < 20;

        ui(() ->
        {
            model.gameRunning = false;
            frame.setVisible(true);
            frame.setState(Frame.NORMAL);
            frame.toFront();

            if (crash)
            {
                model.status = L10n.t("status.crashed", version, code);
                model.statusError = true;
                refresh();

                // Rollback needs a previous version: autoRollback does it at once, otherwise a
                // yes/no dialog asks, unless dialogs are turned off.
                if (model.previous != null && Boolean.getBoolean("launcher.autoRollback"))
                    rollback();
                else if (model.previous != null && !Boolean.getBoolean("launcher.noDialogs")
                    && JOptionPane.showConfirmDialog(frame,
                        L10n.t("dialog.rollback", version, model.previous), "Cragnarok",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
                    rollback();
            }
            else
            {
                statusText();
                refresh();
            }

            // test runs leave after one game round
            if (Boolean.getBoolean("launcher.exitAfterGame"))
            {
                Log.info("exitAfterGame");
                // Exit code 3 tells a test run that the game crashed.
                System.exit(crash ? 3 : 0);
            }
        });
    }

    @Override
    public void language(String lang)
    {
        // The language is saved in the launcher settings and in the game's settings, so both
        // match.
        env.language = lang;
        env.save();
        env.setGameSetting("language", lang);
        L10n.use(lang);
        statusText();

        // Relabeled only when a session label is shown, which loggedIn sets and logout clears.
        if (model.sessionStore.length() > 0)
            model.sessionStore = store.sealed()
                ? L10n.t("settings.session_dpapi")
                : L10n.t("settings.session_file");

        // Only re-derived when a rank is shown and account.me is set; a cached offline profile
        // keeps its old rank text.
        if (!model.rank.isEmpty() && account.me != null)
            profileFrom(account.me); // rank name in the new language

        refresh();
    }

    @Override
    public void changeGamesDir()
    {
        try
        {
            // Switches the whole app to the system look and feel for the chooser; a failure keeps
            // the current one.
            javax.swing.UIManager.setLookAndFeel(
                javax.swing.UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ignored)
        {
        }

        JFileChooser chooser = new JFileChooser(installs.dir().toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(L10n.t("settings.games_dir"));

        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
            return;

        Path dir = chooser.getSelectedFile().toPath().toAbsolutePath();
        // Choosing root/game stores an empty string instead of the full path.
        env.gamesDir = dir.equals(env.root.resolve("game")) ? "" : dir.toString();
        env.save();

        // A run into the old directory is cancelled; the new run starts once it has ended.
        Thread running = updateThread;
        // Cancel asks the old run to stop; the old thread may still run for a while.
        if (updater != null)
            updater.cancel();

        installs = new Installs(env.games());
        updater = null; // gets rebuilt against the new directory
        fillInstalls();
        refresh();
        // Waits for the old thread before calling startUpdate, since startUpdate returns early
        // while updateThread is alive.
        daemon(() ->
        {
            try
            {
                if (running != null)
                    running.join();
            }
            catch (InterruptedException ignored)
            {
            }

            ui(this::startUpdate); // install into the new location
        }, "launcher-update").start();
    }

    @Override
    public void keepOpen(boolean keep)
    {
        // Stored in Env for later starts and in the Model for watch and play.
        env.keepOpen = keep;
        model.keepOpen = keep;
        env.save();
    }

    @Override
    public void openWeb(String path)
    {
        try
        {
            // The path is appended directly to the portal base string.
            Desktop.getDesktop().browse(URI.create(portal.base() + path));
        }
        catch (Exception e)
        {
            Log.warn("browser: " + e);
        }
    }

    @Override
    public void openGamesDir()
    {
        try
        {
            // Created first, so opening works even before any install exists.
            java.nio.file.Files.createDirectories(installs.dir());
            Desktop.getDesktop().open(installs.dir().toFile());
        }
        catch (Exception e)
        {
            Log.warn("explorer: " + e);
        }
    }

    @Override
    public void close()
    {
        // Cancels a running update before the process exits.
        if (updater != null)
            updater.cancel();

        System.exit(0);
    }

    // ---- view glue -----------------------------------------------------------

    private void refresh()
    {
        // frame is null until start builds it.
        if (frame != null)
            frame.refresh();

        // Every refresh may take a screenshot; snap skips repeated states.
        snap(model.screen.name().toLowerCase(Locale.ROOT));
    }

    private static void ui(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    // test/screenshot mode: drive the app through its public actions so the
    // screens carry real data
    private void testHooks()
    {
        String testReg = System.getProperty("launcher.testRegister");
        String testForgot = System.getProperty("launcher.testForgot");

        if ((testReg != null || testForgot != null) && !loginTried && !restoring
            && model.screen == Model.Screen.LOGIN && !account.loggedIn())
        {
            loginTried = true;

            if (testReg != null)
            {
                // Expects "email:name:password"; the limit of 3 lets the password contain colons.
                String[] a = testReg.split(":", 3);
                model.screen = Model.Screen.REGISTER;
                // register gets two copies of the same chars, so the repeat check passes, and it
                // wipes both.
                register(a[0], a[1], a[2].toCharArray(), a[2].toCharArray(), true);
            }
            else
            {
                model.screen = Model.Screen.FORGOT;
                forgot(testForgot);
            }

            return;
        }

        // log in with the given "email:password"
        String testLogin = System.getProperty("launcher.testLogin");

        if (testLogin != null && !loginTried && !restoring
            && model.screen == Model.Screen.LOGIN && !account.loggedIn())
        {
            loginTried = true;
            // Split at the first colon, so the password may contain colons.
            int colon = testLogin.indexOf(':');
            login(testLogin.substring(0, colon), testLogin.substring(colon + 1).toCharArray(), true);

            return;
        }

        if (Boolean.getBoolean("launcher.autoOffline") && !restoring
            && model.screen == Model.Screen.LOGIN)
        {
            playOffline();
            return;
        }

        // test mode: press PLAY by itself for the end-to-end run
        if (Boolean.getBoolean("launcher.autoPlay") && !played
            && model.screen == Model.Screen.HOME && model.canPlay && !model.updating
            && (updateThread == null || !updateThread.isAlive()))
        {
            played = true;
            Timer t = new Timer(1200, e -> play());
            t.setRepeats(false);
            t.start();
        }
    }

    // ---- screenshots (one frame per state) -----------------------------

    private final AtomicInteger snaps = new AtomicInteger();
    /**
     * Signature of the last captured state; a state that only differs in status text or progress
     * is not captured again.
     */
    private String lastSnap = "";

    /**
     * Saves a PNG of the frame when launcher.snapDir is set. Example: the third capture on HOME
     * while DOWNLOADING is named "03-home-downloading.png"; the reason "play" gives "NN-play.png"
     * instead.
     */
    private void snap(String reason)
    {
        String dir = System.getProperty("launcher.snapDir");

        if (dir == null || frame == null)
            return;

        String sig = model.screen + "/" + phase + "/" + model.gameRunning
            + "/" + model.busy + "/" + model.formError;

        if (sig.equals(lastSnap))
            return;
        
        lastSnap = sig;
        
        try
        {
            java.nio.file.Files.createDirectories(Path.of(dir));
            String state = model.screen.name().toLowerCase(Locale.ROOT)
                + (phase == null ? "" : "-" + phase.name().toLowerCase(Locale.ROOT));
            java.io.File file = Path.of(dir, String.format("%02d-%s.png",
                snaps.incrementAndGet(), reason.equals("play") ? "play" : state)).toFile();
            javax.imageio.ImageIO.write(frame.snapshot(), "png", file);
        }
        catch (Exception e)
        {
            // Failures are only logged, so a screenshot never interrupts the app.
            Log.warn("snap: " + e);
        }
    }
}
