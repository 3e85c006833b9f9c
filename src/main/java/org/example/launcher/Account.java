package org.example.launcher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The launcher's portal account: login, registration, the access/refresh token
 * pair, the refresh-and-retry around every portal call, and the game ticket.
 * A remembered session survives a launcher restart, so the player stays
 * signed in.
 */
public final class Account {

    private final Portal portal;
    private final SecureStore store;

    private volatile String token;
    private volatile String refresh;
    private volatile boolean remember = true;

    /** The account as the portal describes it, or null while logged out. */
    public volatile Map<String, Object> me;

    public Account(Portal portal, SecureStore store) {
        this.portal = portal;
        this.store = store;
    }

    public boolean loggedIn() {
        return token != null;
    }

    public String name() {
        return me != null ? Json.str(me, "name", "") : "";
    }

    /**
     * Reuses a remembered session. Returns false when there is no usable
     * stored session; a corrupt or refused one is forgotten. A network error
     * propagates, since the session may still be valid while the portal is
     * unreachable.
     */
    public boolean restore() throws Portal.Failure {
        byte[] bytes = store.load();
        if (bytes == null) return false;

        Map<String, Object> kept;
        try {
            kept = Json.obj(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException corrupt) {
            store.delete();
            return false;
        } finally {
            // Zeroed whether or not parsing succeeds, so the stored refresh token does not linger
            // in this buffer.
            Arrays.fill(bytes, (byte) 0);
        }

        String savedRefresh = Json.str(kept, "refresh", null);
        // Only a session saved with both a refresh token and this exact portal base is tried; the
        // stored file is left in place here, so switching back to that portal can still reuse it.
        if (savedRefresh == null || !portal.base().equals(Json.str(kept, "portal", ""))) {
            return false;   // a session of another portal is not ours to reuse
        }
        try {
            accept(portal.refresh(savedRefresh), true);
        } catch (Portal.Failure failure) {
            if (failure.offline()) throw failure;
            Log.info("remembered session refused (" + failure.code + "), log in again");
            store.delete();
            return false;
        }
        loadMe();
        return true;
    }

    public void login(String username, String password, boolean remember) throws Portal.Failure {
        this.remember = remember;
        accept(portal.login(username, password), remember);
        // accept() already fills me when the reply carries an "account" object; the extra request
        // is only for replies without one.
        if (me == null) loadMe();
    }

    public void register(String email, String password, String name, boolean remember)
            throws Portal.Failure {
        this.remember = remember;
        accept(portal.register(email, password, name), remember);
        if (me == null) loadMe();
    }

    /** Reloads the account data from the portal. */
    public void loadMe() throws Portal.Failure {
        me = authed(portal::me);
    }

    /** Fetches a game ticket from the portal. */
    public String gameTicket() throws Portal.Failure {
        return authed(portal::gameTicket);
    }

    public void logout() {
        // The token is captured before clearing so the portal can still be told which session
        // ended; a failure there is only logged, because the local logout has already happened.
        String spent = token;
        token = null;
        refresh = null;
        me = null;
        store.delete();   // forget locally before telling the portal
        if (spent != null) {
            try {
                portal.logout(spent);
            } catch (Portal.Failure failure) {
                Log.info("logout: " + failure.code);
            }
        }
    }

    /**
     * Runs a portal call with the access token, retrying exactly once with a
     * freshly refreshed one when the portal rejects it.
     */
    public <T> T authed(Call<T> call) throws Portal.Failure {
        // Without a token there is nothing to refresh, so this fails before any portal call.
        if (token == null) throw new Portal.Failure("unauthorized", "not logged in", 401);
        try {
            return call.run(token);
        } catch (Portal.Failure failure) {
            // Only one retry: a failure of the refresh itself, or of the second run, propagates
            // unchanged.
            if (!failure.unauthorized() || refresh == null) throw failure;
            // Uses the remember choice of the last login or register; after restore() it stays
            // true.
            accept(portal.refresh(refresh), remember);
            return call.run(token);
        }
    }

    /** A portal call bound to the current access token. */
    public interface Call<T> {
        T run(String accessToken) throws Portal.Failure;
    }

    private void accept(Map<String, Object> tokens, boolean remember) throws Portal.Failure {
        String issuedToken = Json.str(tokens, "token", null);
        String issuedRefresh = Json.str(tokens, "refresh", null);
        // The reply arrived but carried no token, hence a failure despite status 200.
        if (issuedToken == null) throw new Portal.Failure("bad_reply", "no token", 200);

        token = issuedToken;
        // A reply without a new refresh token keeps the old one.
        if (issuedRefresh != null) refresh = issuedRefresh;
        if (tokens.get("account") instanceof Map<?, ?> account) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cast = (Map<String, Object>) account;
            me = cast;
        }
        // Only the portal base and the refresh token are persisted, never the access token; a
        // failed save is logged and does not fail the login.
        if (remember && refresh != null) {
            try {
                String how = store.save(Json.of(
                        "portal", portal.base(),
                        "refresh", refresh).getBytes(StandardCharsets.UTF_8)) ? "DPAPI" : "owner-only file";
                Log.info("session remembered (" + how + ")");
            } catch (Exception failure) {
                Log.warn("could not remember the session: " + failure);
            }
        }
    }
}
