/*
 * Checks that SecureStore writes the session to an owner-only file, reads it back and deletes it,
 * and that content it cannot open loads as null instead of throwing.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureStoreTest {

    @TempDir
    Path dir;

    @Test
    void keepsTheSessionInAnOwnerOnlyFile() throws IOException {
        // The data folder does not exist yet, so save has to create it.
        Path file = dir.resolve("data/session.bin");
        var store = new SecureStore(file);
        byte[] session = "{\"refresh\":\"r\"}".getBytes(StandardCharsets.UTF_8);

        assertFalse(store.save(session));   // no DPAPI off Windows: stored plain
        assertArrayEquals(session, store.load());
        assertFalse(store.sealed());
        // getPosixFilePermissions only works on POSIX file systems, so this test assumes one.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // No session.bin.tmp file may be left over after saving.
        assertFalse(Files.exists(file.resolveSibling("session.bin.tmp")));

        store.delete();
        assertNull(store.load());
    }

    @Test
    void unknownOrShortContentLoadsAsNothing() throws IOException {
        Path file = dir.resolve("session.bin");
        // Content with an unknown prefix, or too short to hold a prefix, gives null rather than an
        // exception.
        Files.write(file, "XXXXrefresh".getBytes(StandardCharsets.US_ASCII));
        assertNull(new SecureStore(file).load());
        Files.write(file, "CRG".getBytes(StandardCharsets.US_ASCII));
        assertNull(new SecureStore(file).load());
        // sealed by DPAPI, but DPAPI is not here to open it
        Files.write(file, "CRGDsealed".getBytes(StandardCharsets.US_ASCII));
        assertNull(new SecureStore(file).load());
    }
}
