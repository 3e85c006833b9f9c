/*
 * Runs Account against a local StandInPortal started fresh for each test in a temporary folder,
 * with token-ttl set to 1, and checks token refresh, loss of a remembered session and refused
 * logins. start() builds a new server, Portal client and session file before each test; stop()
 * shuts the server down after it.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.StandInPortal;

/** The account against the stand-in portal, whose access tokens live for one second here. */
class AccountTest {

    @TempDir
    Path dir;

    private StandInPortal server;
    private Portal portal;
    private SecureStore store;

    @BeforeEach
    void start() throws Exception {
        // start() answers the port, which becomes the Portal base address.
        server = new StandInPortal(Map.of("work", dir.resolve("portal").toString(), "token-ttl", "1"));
        portal = new Portal("http://127.0.0.1:" + server.start());
        store = new SecureStore(dir.resolve("session.bin"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void anExpiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        var account = new Account(portal, store);
        account.login("Brokkenstein", "hammer-and-tongs", false);
        // Sleeping past the token lifetime makes the next authed call first meet an expired token.
        Thread.sleep(1300);

        var calls = new AtomicInteger();
        Map<String, Object> me = account.authed(token -> {
            calls.incrementAndGet();
            return portal.me(token);
        });
        // Two calls: the first with the expired token, the retry after the refresh.
        assertEquals(2, calls.get());
        assertEquals(14L, me.get("level"));
        assertNull(store.load());   // not remembered
    }

    @Test
    void aRefusedRefreshEndsTheSession() throws Exception {
        var account = new Account(portal, store);
        account.login("brokk@example.org", "hammer-and-tongs", true);
        // Keeps the session file as written at login, holding the first refresh token.
        byte[] spent = Files.readAllBytes(dir.resolve("session.bin"));
        Thread.sleep(1300);
        account.loadMe();   // refreshes, so the remembered refresh token is spent

        // Putting the used refresh token back means restore must attempt a refresh the portal
        // refuses; that must also delete the session file.
        Files.write(dir.resolve("session.bin"), spent);
        assertFalse(new Account(portal, store).restore());
        assertFalse(Files.exists(dir.resolve("session.bin")));

        // With the server stopped, login gets no answer and the failure reports itself as offline.
        server.stop();
        var failure = assertThrows(Portal.Failure.class, () -> account.login("x", "y", false));
        assertTrue(failure.offline());
    }

    @Test
    void wrongCredentialsAndTakenNamesAreRefused() throws Exception {
        var account = new Account(portal, store);
        var wrong = assertThrows(Portal.Failure.class, () -> account.login("Brokkenstein", "wrong", true));
        assertEquals("invalid_credentials", wrong.code);
        // Wrong credentials come back as HTTP 401.
        assertEquals(401, wrong.status);
        var taken = assertThrows(Portal.Failure.class,
                () -> account.register("new@example.org", "password-1", "brokkenstein", true));
        assertEquals("name_taken", taken.code);
        assertFalse(account.loggedIn());
    }
}
