/*
 * Checks Installs on a temporary game folder: unpacking zip archives into version folders,
 * switching and rolling back between versions, and cleanup. zip() builds an archive whose entries
 * each hold their own name as content. installed() fakes installed versions by creating each
 * version folder with a dummy exe, without any unpacking.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallsTest {

    @TempDir
    Path dir;

    /**
     * Progress that ignores every update, for unpack calls.
     */
    private static final Portal.Progress QUIET = (done, total) -> { };

    private Path zip(String... names) throws IOException {
        // Created inside the temporary folder so that JUnit deletes it with the rest.
        Path archive = Files.createTempFile(dir, "game", ".zip");
        try (var out = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (String name : names) {
                // A name ending in a slash is written as a directory entry.
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return archive;
    }

    private Installs installed(String... versions) throws IOException {
        var installs = new Installs(dir.resolve("game"));
        for (String version : versions) {
            Files.createDirectories(installs.folder(version));
            Files.writeString(installs.exe(version), "exe");
        }
        return installs;
    }

    @Test
    void unpackStripsOneTopFolderAndMakesTheExeRunnable() throws IOException {
        var installs = installed();
        installs.unpack(zip("Cragnarok-1.0.1/", "Cragnarok-1.0.1/Cragnarok.exe", "Cragnarok-1.0.1/data/map.bin"),
                "1.0.1", QUIET);
        // After unpack the exe must be runnable, and the staging folder used while unpacking must
        // be gone.
        assertTrue(Files.isExecutable(installs.exe("1.0.1")));
        assertTrue(Files.isRegularFile(installs.folder("1.0.1").resolve("data/map.bin")));
        assertFalse(Files.exists(installs.versions().resolve("1.0.1.staging")));

        // two top folders: nothing is stripped, and without the exe at the top nothing is installed
        assertThrows(IOException.class,
                () -> installs.unpack(zip("a/Cragnarok.exe", "b/readme.txt"), "1.0.2", QUIET));
        // The refused archive leaves version 1.0.2 incomplete.
        assertFalse(installs.complete("1.0.2"));
        // An archive without a top folder installs as it is.
        installs.unpack(zip("Cragnarok.exe", "readme.txt"), "1.0.3", QUIET);
        assertTrue(installs.complete("1.0.3"));
    }

    @Test
    void unpackRefusesAnEntryThatEscapes() throws IOException {
        var installs = installed();
        assertThrows(IOException.class,
                () -> installs.unpack(zip("Cragnarok.exe", "../../evil.txt"), "1.0.1", QUIET));
        // The file must appear neither beside the game folder nor inside it, and the version stays
        // incomplete.
        assertFalse(Files.exists(dir.resolve("evil.txt")));
        assertFalse(Files.exists(dir.resolve("game/evil.txt")));
        assertFalse(installs.complete("1.0.1"));
        // A version name that leads out of the versions folder is refused too.
        assertThrows(IOException.class, () -> installs.unpack(zip("Cragnarok.exe"), "../1.0", QUIET));
    }

    @Test
    void switchAndRollbackTradePlacesAndSkipTheNewer() throws IOException {
        var installs = installed("1.0.0", "1.0.1", "1.0.10");
        // Versions are ordered by their numbers, newest first, so 1.0.10 comes before 1.0.1.
        assertEquals("1.0.10", installs.current());   // no pointer: the newest installed
        assertEquals(List.of("1.0.10", "1.0.1", "1.0.0"), installs.installed());

        // Two switches leave 1.0.1 as current and 1.0.0 as previous.
        installs.switchTo("1.0.0");
        installs.switchTo("1.0.1");
        assertEquals("1.0.1", installs.current());
        assertEquals("1.0.0", installs.previous());
        // A version that is not installed cannot be switched to.
        assertThrows(IOException.class, () -> installs.switchTo("2.0.0"));

        // Rolling back swaps current and previous and marks the version left behind as skipped.
        assertTrue(installs.rollback());
        assertEquals("1.0.0", installs.current());
        assertEquals("1.0.1", installs.previous());
        assertEquals("1.0.1", installs.skipped());

        // going forward again leaves the skip mark alone; clearing it removes it
        assertTrue(installs.rollback());
        assertEquals("1.0.1", installs.current());
        installs.skip(null);
        assertNull(installs.skipped());
    }

    @Test
    void rollbackWithoutPreviousDoesNothing() throws IOException {
        var installs = installed("1.0.0");
        installs.switchTo("1.0.0");
        // After a single switch there is no previous version, so rollback reports false and
        // changes nothing.
        assertFalse(installs.rollback());
        assertEquals("1.0.0", installs.current());
    }

    @Test
    void cleanupKeepsCurrentAndPreviousOnly() throws IOException {
        var installs = installed("1.0.0", "1.0.1", "1.0.2");
        installs.switchTo("1.0.1");
        installs.switchTo("1.0.2");
        // A leftover staging folder and a partial download, both of which cleanup must remove.
        Files.createDirectories(installs.versions().resolve("1.0.3.staging"));
        Files.createDirectories(installs.downloads());
        Files.writeString(installs.downloads().resolve("x.zip.part"), "x");

        installs.cleanup();
        // 1.0.0, neither current nor previous, is deleted, and the downloads folder goes entirely.
        assertEquals(List.of("1.0.2", "1.0.1"), installs.installed());
        assertFalse(Files.exists(installs.versions().resolve("1.0.0")));
        assertFalse(Files.exists(installs.versions().resolve("1.0.3.staging")));
        assertFalse(Files.exists(installs.downloads()));
    }
}
