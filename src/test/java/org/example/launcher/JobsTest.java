/*
 * Runs the packaged launcher end to end as a separate JVM against a StandInPortal started on a
 * free loopback port, and checks what it leaves on disk and in its log. Each test calls portal
 * first, because launch reads the url field that start sets. launch then polls a BooleanSupplier,
 * built by logged or written inline, until that condition holds or the child exits. The helpers
 * root, data and games all resolve under the per-test temp folder, so every test starts from an
 * empty launcher data folder and an empty install root.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.StandInPortal;

/**
 * Each job of the launcher as a player runs it: Launcher.main in a child JVM on the display,
 * driven by its own launcher.* properties, against the stand-in portal on a free port.
 */
class JobsTest {

    /**
     * Passed as launcher.testLogin, with the identity and password joined by a colon; the tests
     * expect it to log in as Brokkenstein.
     */
    private static final String LOGIN = "brokk@example.org:hammer-and-tongs";

    @TempDir
    Path dir;

    private StandInPortal server;
    private String url;
    private int runs;

    private Path root() {
        return dir.resolve("root");
    }

    private Path data() {
        return dir.resolve("data/launcher");
    }

    private Installs games() {
        return new Installs(root().resolve("game"));
    }

    private void portal(String... options) throws IOException {
        Map<String, String> map = new HashMap<>(Map.of("work", dir.resolve("portal").toString()));
        // Reads the options as key, value pairs, and a trailing key without a value is dropped;
        // for example, ("launcher-jar", jar, "launcher-version", "9.0.0") adds two entries beside
        // work.
        for (int i = 0; i + 1 < options.length; i += 2) map.put(options[i], options[i + 1]);
        server = new StandInPortal(map);
        url = "http://127.0.0.1:" + server.start();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /**
     * Runs the launcher with the given properties until {@code done} holds or it exits, and
     * answers its exit code, or -1 when it was still running and was stopped.
     */
    private int launch(BooleanSupplier done, String... properties) throws Exception {
        // This is the folder or jar that holds the compiled launcher classes, used as the child's
        // whole class path.
        String classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Uses the java binary of the JDK running the tests, so the child gets the same runtime.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes, "-Dlauncher.portal=" + url, "-Dlauncher.root=" + root(),
                "-Dlauncher.data=" + data(), "-Dlauncher.noDialogs=true", "-Dlauncher.exitAfter=60"));
        for (String property : properties) command.add("-D" + property);
        command.add("org.example.launcher.Launcher");
        // Stdout and stderr go to one file per run, named run-1.out, run-2.out and so on; runs is
        // incremented before use, so numbering starts at 1.
        Process launcher = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("run-" + ++runs + ".out").toFile()).start();
        // Polls every 200 ms for at most 60 seconds and stops as soon as the child exits, done
        // holds or time runs out; with done fixed to false it waits only for the exit.
        long until = System.currentTimeMillis() + 60_000;
        while (launcher.isAlive() && !done.getAsBoolean() && System.currentTimeMillis() < until) Thread.sleep(200);
        if (!launcher.isAlive()) return launcher.exitValue();
        // waitFor makes sure the child has ended before the next launch or before the temp folder
        // is removed.
        launcher.destroy();
        launcher.waitFor();
        return -1;
    }

    private String log() throws IOException {
        Path log = data().resolve("launcher.log");
        // A log that does not exist yet reads as empty, so polling before the launcher has written
        // anything simply keeps waiting.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    private BooleanSupplier logged(String text) {
        return () -> {
            try {
                return log().contains(text);
            } catch (IOException e) {
                // A failed read counts as not yet, so polling goes on.
                return false;
            }
        };
    }

    private String gameOutput() throws IOException {
        // This throws if the game never wrote its output file.
        return Files.readString(data().resolve("game-output.log"));
    }

    /** Puts a game version in place by hand, as current. */
    private void installByHand(String version) throws IOException {
        Path exe = games().exe(version);
        Files.createDirectories(exe.getParent());
        Files.copy(Path.of("stubs/game", Installs.EXE), exe);
        // setExecutable answers false when the permission could not be set, which would leave an
        // install the launcher cannot start.
        assertTrue(exe.toFile().setExecutable(true));
        games().switchTo(version);
    }

    @Test
    void logInIsRememberedAndACorruptSessionForgotten() throws Exception {
        portal();
        launch(logged("logged in as Brokkenstein"), "launcher.testLogin=" + LOGIN);
        assertTrue(log().contains("session remembered"), log());
        assertTrue(Files.exists(data().resolve("session.bin")));

        // This run has no testLogin, so a login can only come from the session.bin saved by the
        // first run.
        launch(logged("logged in again as Brokkenstein"));
        assertTrue(log().contains("logged in again as Brokkenstein"), log());

        // Overwrites the saved session with content whose body is not JSON; the next run must
        // delete the file rather than log in with it.
        Files.writeString(data().resolve("session.bin"), "CRGPnot json");
        launch(() -> !Files.exists(data().resolve("session.bin")));
        assertFalse(Files.exists(data().resolve("session.bin")));
        assertFalse(log().contains("logged in"), log());
    }

    @Test
    void registerLogsInAndATakenNameIsShown() throws Exception {
        portal();
        launch(logged("registered Newcomer"), "launcher.testRegister=new@example.org:Newcomer:secret:pass-1");
        assertTrue(log().contains("registered Newcomer"), log());
        assertTrue(log().contains("session remembered"), log());

        // The first account's session is removed so that the second run does not log in from it
        // before registering.
        Files.delete(data().resolve("session.bin"));
        // The name differs from Newcomer only in case, and the portal compares names ignoring
        // case, so it answers 409 with name_taken.
        launch(logged("form failed"), "launcher.testRegister=other@example.org:newcomer:secret:pass-1");
        assertTrue(log().contains("form failed: name_taken (409)"), log());
    }

    @Test
    void forgotReachesThePortal() throws Exception {
        portal();
        // forgotten is a CopyOnWriteArrayList, so the test thread sees what the portal's request
        // threads add.
        launch(() -> !server.forgotten.isEmpty(), "launcher.testForgot=brokk@example.org");
        assertEquals(List.of("brokk@example.org"), server.forgotten);
    }

    @Test
    void portalDownPlaysOfflineWithTheCachedProfile() throws Exception {
        portal();
        Path profile = data().resolve("cache/profile.json");
        // Waits for both the cached profile and the update to 1.0.1, so the offline run that
        // follows has a game to start.
        launch(() -> Files.exists(profile) && "1.0.1".equals(games().current()), "launcher.testLogin=" + LOGIN);
        assertEquals("Brokkenstein", Json.str(Json.obj(Files.readString(profile)), "name", null));
        // The cached profile must keep the player's name but not the e-mail address.
        assertFalse(Files.readString(profile).contains("brokk@example.org"));

        // With the portal stopped, the next run cannot reach it and has to fall back on the cache.
        server.stop();
        assertEquals(0, launch(() -> false, "launcher.autoOffline=true", "launcher.autoPlay=true",
                "launcher.exitAfterGame=true"));
        assertTrue(log().contains("remembered profile shown offline"), log());
        // None of the online-only arguments may reach the game when it is started offline.
        for (String online : List.of("--ticket", "--name", "--lobby")) assertFalse(gameOutput().contains(online));
    }

    @Test
    void updateInstallsTheOfferedVersion() throws Exception {
        portal();
        // Waits until 1.0.1 is current and the downloads folder is gone, meaning the download was
        // used and cleared.
        launch(() -> "1.0.1".equals(games().current()) && !Files.exists(games().downloads()));
        assertEquals("1.0.1", games().current());
        assertTrue(Files.isExecutable(games().exe("1.0.1")));
        assertFalse(Files.exists(games().downloads()));
    }

    @Test
    void aBadHashKeepsTheCurrentVersion() throws Exception {
        portal();
        installByHand("1.0.0");
        Files.write(server.archive(), new byte[] {0}, StandardOpenOption.APPEND);   // changed after it was hashed

        launch(logged("keeping 1.0.0"));
        assertTrue(log().contains("game 1.0.1: sha256"), log());
        assertEquals("1.0.0", games().current());
        assertFalse(Files.exists(games().folder("1.0.1")));
        // The failed download leaves the downloads folder in place but empty.
        try (Stream<Path> left = Files.list(games().downloads())) {
            assertEquals(List.of(), left.toList());
        }
    }

    @Test
    void aNewerLauncherLandsInItsOwnFolder() throws Exception {
        // The file is plain text, not a real jar; the test only checks that its bytes arrive
        // unchanged.
        Path jar = Files.write(dir.resolve("launcher.jar"), "a newer launcher".getBytes());
        portal("launcher-jar", jar.toString(), "launcher-version", "9.0.0");
        Files.createDirectories(root().resolve("launcher"));
        Path landed = root().resolve("launcher/9.0.0/launcher.jar");

        launch(logged("launcher 9.0.0 ready"), "cragnarok.launcher.root=" + root());
        assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(landed));
        // No 9.0.0.part folder may remain once the jar has landed in its final folder.
        assertFalse(Files.exists(root().resolve("launcher/9.0.0.part")));
    }

    @Test
    void playOnlineHandsTheGameItsTicketNameAndLobby() throws Exception {
        portal();
        assertEquals(0, launch(() -> false, "launcher.testLogin=" + LOGIN, "launcher.autoPlay=true",
                "launcher.exitAfterGame=true"));
        // The game writes one argument per line, so index 1 holds the ticket value and index 5
        // holds the lobby.
        List<String> args = gameOutput().lines().toList();
        assertEquals(List.of("--ticket", "--name", "Brokkenstein", "--lobby", "localhost:27016"),
                List.of(args.get(0), args.get(2), args.get(3), args.get(4), args.get(5)), gameOutput());
        assertTrue(args.get(1).matches("[0-9a-f]{48}"), args.get(1));
    }

    @Test
    void aCrashRollsBackToThePreviousVersion() throws Exception {
        portal();
        installByHand("1.0.0");
        // 1.0.0 is installed by hand, and the run is expected to end with 1.0.1 current, crash
        // with --crash and exit with code 3.
        assertEquals(3, launch(() -> false, "launcher.autoOffline=true", "launcher.autoPlay=true",
                "launcher.exitAfterGame=true", "launcher.autoRollback=true", "launcher.gameArgs=--crash"));
        // Only --crash reaches the game, with no online arguments, because the run is offline.
        assertEquals(List.of("--crash"), gameOutput().lines().toList());
        assertEquals("1.0.0", games().current());
        assertEquals("1.0.1", games().skipped());
        assertTrue(log().contains("rolled back from 1.0.1 to 1.0.0"), log());
    }

    @Test
    void newsIsCachedUnderTheDataFolder() throws Exception {
        portal();
        Path cache = data().resolve("cache");
        BooleanSupplier gif = () -> {
            // Listing fails while the cache folder does not exist yet, and that counts as not yet.
            try (Stream<Path> files = Files.list(cache)) {
                return files.anyMatch(f -> f.toString().endsWith(".gif"));
            } catch (IOException e) {
                return false;
            }
        };
        launch(gif);
        // If the changelog parses to a list, its first entry is read; otherwise Json.str gets null
        // and answers the default null, failing the assertion.
        assertEquals("1.0.1", Json.str(Json.parse(Files.readString(cache.resolve("changelog.json"))) instanceof List<?> l
                ? l.getFirst() : null, "version", null));
        try (Stream<Path> files = Files.list(cache)) {
            Path cached = files.filter(f -> f.toString().endsWith(".gif")).findFirst().orElseThrow();
            // The cached news image must equal the served file byte for byte.
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/portal/news.gif")), Files.readAllBytes(cached));
        }
    }
}
