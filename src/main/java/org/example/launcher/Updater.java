package org.example.launcher;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One run of the update logic: check the version, update the launcher if a
 * newer one is offered, otherwise install the newest acceptable game.
 *
 * Offline is never fatal: what is already installed stays playable.
 */
public final class Updater
{
    public enum Phase
    { CHECKING, OFFLINE, UP_TO_DATE, LAUNCHER, RESTART, DOWNLOADING, VERIFYING, INSTALLING,
      READY, BAD_HASH, FAILED }

    public interface Listener
    {
        /**
         * progress is a fraction from 0 to 1, -1 when the total is unknown, and NaN when the phase
         * has no progress.
         */
        void update(Phase phase, String version, float progress, String detail);
    }

    private final Env env;
    private final Portal portal;
    private final Installs installs;
    private final Listener listener;
    private volatile boolean cancelled;
    /** Set once the version check succeeded. */
    public volatile Map<String, Object> info;

    public Updater(Env env, Portal portal, Installs installs, Listener listener)
    {
        this.env = env;
        this.portal = portal;
        this.installs = installs;
        this.listener = listener;
    }

    public void cancel()
    {
        cancelled = true;
    }

    public void run()
    {
        // Reset at the start of each run, so a cancel() issued before run() has no effect on it.
        // The flag is volatile because the download polls it through the supplier.
        cancelled = false;
        listener.update(Phase.CHECKING, null, -1, "");
        try
        {
            info = portal.version();
        }
        catch (Portal.Failure e)
        {
            Log.info("version check failed: " + e.code + " " + e.getMessage());
            // The installed version stays playable.
            listener.update(Phase.OFFLINE, installs.current(), Float.NaN, e.getMessage());
            return;
        }

        try
        {
            // Any exception from the launcher update is logged below, and the run continues with
            // the game.
            if (selfUpdate())
            {
                // A complete new launcher is ready for the next start.
                listener.update(Phase.RESTART, Json.str(Json.map(info, "launcher"), "version", ""),
                        Float.NaN, "");
                return;
            }
        }
        catch (Exception e)
        {
            // The new launcher was not reachable or did not pass its check:
            // the running launcher stays in charge and only the game is updated.
            Log.error("launcher update failed", e);
        }
        game();
    }

    // --- Launcher self-update: into its own directory, never over a running jar ---

    Path launcherDir()
    {
        return env.root.resolve("launcher");
    }

    /** Only inside an install tree (launcher root property set and a launcher
     *  directory present) can this instance replace anything. */
    boolean canSelfUpdate()
    {
        return System.getProperty("cragnarok.launcher.root") != null
                && Files.isDirectory(launcherDir());
    }

    /**
     * Downloads the offered launcher jar into {@code launcher/<version>.part/}
     * and moves it to {@code launcher/<version>/} once the hash matches.
     *
     * @return true when a complete new launcher is available for the next start
     */
    @SuppressWarnings("unchecked")
    boolean selfUpdate() throws Exception
    {
        var meta = Json.map(info, "launcher");
        var version = Json.str(meta, "version", null);
        var url = Json.str(meta, "url", null);
        var sha256 = Json.str(meta, "sha256", "");
        // A missing or malformed launcher entry means no self-update.
        if (version == null || url == null || !Installs.isVersion(version)) return false;
        if (!Versions.newer(version, env.version)) return false;
        if (!canSelfUpdate()) return false;

        // Only a *.jar is ours to install: anything else is left to the installer.
        if (!url.toLowerCase(Locale.ROOT).endsWith(".jar"))
        {
            Log.info("launcher " + version + " is only offered as " + url
                    + " (not a jar): the installer updates it");
            return false;
        }

        var dir = launcherDir().resolve(version);
        // The version directory is newer than the running launcher yet already holds a jar, which
        // means that jar was started before and did not take over.
        if (Files.isRegularFile(dir.resolve("launcher.jar")))
        {
            // Already installed but still not running: retrying the identical
            // artifact would not help.
            Log.warn("launcher " + version + " is installed but did not start; staying on "
                    + env.version);
            return false;
        }

        Log.info("downloading launcher " + version);
        var partial = launcherDir().resolve(version + ".part");
        // Clear out a part directory left by an interrupted earlier run.
        Installs.deleteTree(partial);
        Files.createDirectories(partial);
        listener.update(Phase.LAUNCHER, version, 0, "");
        var digest = portal.download(url, partial.resolve("launcher.jar"),
                Json.num(meta, "size", -1), (got, total) ->
                        listener.update(Phase.LAUNCHER, version,
                                total > 0 ? (float) got / total : -1, ""), () -> cancelled);
        // A blank expected hash is rejected as well, so an unverified jar is never installed. The
        // comparison ignores case and surrounding spaces.
        if (sha256.isBlank() || !digest.equalsIgnoreCase(sha256.trim()))
        {
            Installs.deleteTree(partial);
            throw new IOException("launcher " + version + ": sha256 mismatch");
        }
        // If launcher/<version> already exists without a jar, this move throws, and run falls back
        // to the game update.
        Files.move(partial, dir, StandardCopyOption.ATOMIC_MOVE);
        Log.info("launcher " + version + " ready");
        return true;
    }

    /** Deletes leftover {@code .part} downloads and every launcher older than the
     *  running one except the newest of them. */
    public void cleanupLaunchers()
    {
        // Example: running 1.2.0 with 1.0.0, 1.1.0, 1.2.0 and 1.3.0.part present deletes
        // 1.3.0.part and 1.0.0. Launchers newer than the running one are never touched.
        if (!Files.isDirectory(launcherDir())) return;
        var old = new ArrayList<String>();
        try (var stream = Files.newDirectoryStream(launcherDir()))
        {
            for (var entry : stream)
            {
                var name = entry.getFileName().toString();
                if (name.endsWith(".part")) { Installs.deleteTree(entry); continue; }
                if (Installs.isVersion(name) && Versions.compare(name, env.version) < 0)
                    old.add(name);
            }
        }
        catch (IOException e) { return; }
        // The sort is numeric, so the last entry is the newest predecessor, which is the one kept.
        old.sort(Versions::compare);
        for (int i = 0; i < old.size() - 1; i++) // the newest predecessor survives
        {
            Log.info("deleting old launcher " + old.get(i));
            Installs.deleteTree(launcherDir().resolve(old.get(i)));
        }
    }

    /**
     * Installs the offered game version. Every failure is reported through the listener instead of
     * thrown, and the current version stays selected.
     */
    @SuppressWarnings("unchecked")
    void game()
    {
        var version = Json.str(info, "version", null);
        var game = Json.map(info, "game");
        var url = Json.str(game, "url", null);
        var sha256 = Json.str(game, "sha256", "");
        long size = Json.num(game, "size", -1);
        var current = installs.current();

        if (version == null || url == null || !Installs.isVersion(version))
        {
            listener.update(Phase.UP_TO_DATE, current, Float.NaN, "");
            return;
        }

        // Nothing newer than the installed version is offered: tidy up and stay.
        if (current != null && !Versions.newer(version, current))
        {
            installs.cleanup();
            listener.update(Phase.UP_TO_DATE, current, Float.NaN, "");
            return;
        }

        // Rolled back from this one: do not offer the same thing again
        // before the player installs something else.
        if (current != null && version.equals(installs.skipped()))
        {
            Log.info("staying on " + current + ": the player rolled back from " + version);
            listener.update(Phase.UP_TO_DATE, current, Float.NaN, "skipped");
            return;
        }
        try
        {
            // A version that is already installed is not downloaded a second time.
            if (!installs.complete(version))
            {
                var archive = installs.downloads().resolve("Cragnarok-" + version + ".zip");
                // The download goes to a .part file and takes the archive name only after the hash
                // matches.
                var partial = archive.resolveSibling(archive.getFileName() + ".part");
                Log.info("downloading game " + version + " from " + url);
                listener.update(Phase.DOWNLOADING, version, 0, "");
                var actualHash = portal.download(url, partial, size, (got, total) ->
                        listener.update(Phase.DOWNLOADING, version,
                                total > 0 ? (float) got / total : -1,
                                mb(got) + " / " + (total > 0 ? mb(total) : "?")), () -> cancelled);

                listener.update(Phase.VERIFYING, version, -1, "");
                if (sha256.isBlank() || !actualHash.equalsIgnoreCase(sha256.trim()))
                {
                    Files.deleteIfExists(partial);
                    Log.warn("game " + version + ": sha256 " + actualHash + " instead of " + sha256
                            + "; keeping " + current);
                    listener.update(Phase.BAD_HASH, version, Float.NaN, current != null ? current : "");
                    return;
                }

                Files.move(partial, archive, StandardCopyOption.REPLACE_EXISTING);
                listener.update(Phase.INSTALLING, version, 0, "");
                installs.unpack(archive, version, (done, total) ->
                        listener.update(Phase.INSTALLING, version,
                                total > 0 ? (float) done / total : -1, ""));
                // The archive is removed only after unpacking succeeds. If unpack throws, it stays
                // in downloads.
                Files.deleteIfExists(archive);
            }
            // Switch last, only after download, hash check and unpacking.
            installs.switchTo(version);
            // The new version is out: the rollback note has done its job.
            installs.skip(null);
            installs.cleanup();
            listener.update(Phase.READY, version, Float.NaN, current != null ? current : "");
        }
        catch (Portal.Failure e)
        {
            Log.warn("game update failed: " + e.code + " " + e.getMessage());
            // A network failure reports OFFLINE, and any other portal error reports FAILED.
            listener.update(e.offline() ? Phase.OFFLINE : Phase.FAILED, current, Float.NaN, e.getMessage());
        }
        catch (Exception e)
        {
            // A full disk or an unreadable file must not kill the launcher:
            // the installed version stays playable.
            Log.error("game update failed", e);
            listener.update(Phase.FAILED, current, Float.NaN, String.valueOf(e.getMessage()));
        }
    }

    private static String mb(long bytes)
    {
        // Divides by 2^20 and rounds to whole MB. Locale.ROOT keeps the number format the same in
        // every language.
        return String.format(Locale.ROOT, "%.0f MB", bytes / 1_048_576.0);
    }
}
