package org.example.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The launcher's client of the game's web portal. Every call answers JSON; a
 * refused call carries {@code {"error": code, "message": text}} and becomes a
 * {@link Failure}. URLs the portal hands out may be absolute or relative to
 * {@link #base()}.
 */
public final class Portal {

    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final String base;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public Portal(String base) {
        this.base = base;
    }

    public String base() {
        return base;
    }

    /** The offered game version and launcher, with their downloads. */
    public Map<String, Object> version() throws Failure {
        return object(call("GET", "/api/version", null, null));
    }

    public Map<String, Object> login(String identity, String password) throws Failure {
        return object(call("POST", "/api/login", null, Json.of("identity", identity, "password", password)));
    }

    public Map<String, Object> register(String email, String password, String name) throws Failure {
        return object(call("POST", "/api/register", null,
                Json.of("email", email, "password", password, "name", name)));
    }

    public Map<String, Object> refresh(String refreshToken) throws Failure {
        return object(call("POST", "/api/refresh", null, Json.of("refresh", refreshToken)));
    }

    /** The account: name, email, level, xp and rank. */
    public Map<String, Object> me(String token) throws Failure {
        return object(call("GET", "/api/me", token, null));
    }

    /** A one-time ticket the game shows its server. */
    public String gameTicket(String token) throws Failure {
        String ticket = Json.str(call("POST", "/api/ticket", token, "{}"), "ticket", null);
        if (ticket == null) throw new Failure("bad_reply", "no ticket", 200);
        return ticket;
    }

    public void logout(String token) throws Failure {
        call("POST", "/api/logout", token, "{}");
    }

    /** Asks the portal to mail a password reset link. */
    public void forgot(String email) throws Failure {
        call("POST", "/api/forgot", null, Json.of("email", email));
    }

    /** The news, newest first. */
    @SuppressWarnings("unchecked")
    public List<Object> changelog() throws Failure {
        if (call("GET", "/api/changelog", null, null) instanceof List<?> entries) return (List<Object>) entries;
        throw new Failure("bad_reply", "not a list", 200);
    }

    /** A small file from the portal, such as a news image. */
    public byte[] bytes(String path) throws Failure {
        HttpResponse<byte[]> reply = send(request(path, null).timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (reply.statusCode() / 100 != 2) throw refused(reply.statusCode(), new String(reply.body(), StandardCharsets.UTF_8));
        return reply.body();
    }

    /**
     * Streams a download to {@code target}, reporting progress against the
     * announced size (or {@code size} where the portal announces none), and
     * returns the SHA-256 hex of the bytes written. Stops with a "cancelled"
     * failure as soon as {@code cancelled} says so.
     */
    public String download(String url, Path target, long size, Progress progress, BooleanSupplier cancelled)
            throws Failure, IOException {
        HttpResponse<InputStream> reply = send(request(url, null).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = reply.body()) {
            if (reply.statusCode() / 100 != 2) {
                throw refused(reply.statusCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            long total = reply.headers().firstValueAsLong("Content-Length").orElse(size);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            Files.createDirectories(target.getParent());
            long done = 0, reported = 0;
            try (OutputStream out = Files.newOutputStream(target)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled.getAsBoolean()) throw new Failure("cancelled", "download cancelled", 0);
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    done += n;
                    if (done - reported >= 1 << 20) {
                        reported = done;
                        progress.update(done, total);
                    }
                }
            }
            progress.update(done, total);
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- plumbing ------------------------------------------------------------

    private Object call(String method, String path, String token, String body) throws Failure {
        HttpRequest.Builder request = request(path, token).timeout(TIMEOUT);
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (body != null) request.header("Content-Type", "application/json");
        HttpResponse<String> reply = send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (reply.statusCode() / 100 != 2) throw refused(reply.statusCode(), reply.body());
        try {
            return reply.body().isBlank() ? Map.of() : Json.parse(reply.body());
        } catch (IllegalArgumentException e) {
            throw new Failure("bad_reply", e.getMessage(), reply.statusCode());
        }
    }

    private HttpRequest.Builder request(String url, String token) throws Failure {
        try {
            URI given = URI.create(url);
            HttpRequest.Builder request = HttpRequest.newBuilder(given.isAbsolute() ? given
                    : URI.create(base + (url.startsWith("/") ? "" : "/") + url));
            if (token != null) request.header("Authorization", "Bearer " + token);
            return request;
        } catch (IllegalArgumentException e) {
            throw new Failure("bad_reply", "bad address " + url, 0);
        }
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> body) throws Failure {
        try {
            return http.send(request, body);
        } catch (IOException e) {
            throw new Failure("offline", String.valueOf(e.getMessage() != null ? e.getMessage() : e), 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failure("offline", "interrupted", 0);
        }
    }

    private static Failure refused(int status, String body) {
        Object reply;
        try {
            reply = Json.parse(body);
        } catch (IllegalArgumentException notJson) {
            reply = null;
        }
        String fallback = status == 401 ? "unauthorized" : "server";
        return new Failure(Json.str(reply, "error", fallback), Json.str(reply, "message", "HTTP " + status), status);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object reply) throws Failure {
        if (reply instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new Failure("bad_reply", "not an object", 200);
    }

    /** A portal call that did not succeed: {@code code} names why, {@code status} is the HTTP status (0 without an answer). */
    public static final class Failure extends Exception {
        public final String code;
        public final int status;

        public Failure(String code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }

        /** The portal gave no answer. */
        public boolean offline() {
            return "offline".equals(code);
        }

        public boolean unauthorized() {
            return status == 401;
        }
    }

    /** Progress of a long transfer, in bytes. */
    public interface Progress {
        void update(long done, long total);
    }
}
