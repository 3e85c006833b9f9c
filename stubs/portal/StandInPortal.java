/*
 * Stand-in for the game's web portal: not the real portal, a small server on loopback that speaks
 * the protocol of the launcher's Portal class, so that the launcher can be run and tested here.
 * Accounts and sessions live in memory (seeded from accounts.json); forgotten-password requests
 * are recorded and printed, no mail is sent. The game archive it offers is zipped from the game
 * stand-in's folder when it starts, and hashed then; the downloads are read from disk on every
 * request, so a file changed after the start fails the launcher's sha256 check for real.
 *
 * Start it after the launcher is built:
 *   java -cp target/classes stubs/portal/StandInPortal.java --port 8080
 * Options: --port N (0 takes a free one), --game DIR, --game-version V, --launcher-jar FILE,
 * --launcher-version V, --accounts FILE, --changelog FILE, --gif FILE, --token-ttl SECONDS,
 * --lobby HOST:PORT, --work DIR.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.example.launcher.Json;

public final class StandInPortal {

    private final Map<String, String> options;
    private final long tokenMillis;
    private final List<Map<String, Object>> accounts = new ArrayList<>();
    private final Map<String, Session> byToken = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, Path> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> offer = new LinkedHashMap<>();
    /** Every e-mail address a password reset was asked for, in order. */
    public final List<String> forgotten = new CopyOnWriteArrayList<>();
    private HttpServer server;

    private static final class Session {
        final Map<String, Object> account;
        String token, refresh;
        long expires;

        Session(Map<String, Object> account) {
            this.account = account;
        }
    }

    /** Takes the options of the command line, without their leading dashes. */
    @SuppressWarnings("unchecked")
    public StandInPortal(Map<String, String> options) throws IOException {
        this.options = options;
        tokenMillis = Long.parseLong(option("token-ttl", "900")) * 1000;
        for (Object account : (List<?>) Json.parse(Files.readString(Path.of(option("accounts", "stubs/portal/accounts.json"))))) {
            accounts.add(new LinkedHashMap<>((Map<String, Object>) account));
        }
        Path work = options.containsKey("work") ? Path.of(options.get("work")) : Files.createTempDirectory("portal");
        Files.createDirectories(work);

        String version = option("game-version", "1.0.1");
        Path archive = work.resolve("Cragnarok-" + version + ".zip");
        zip(Path.of(option("game", "stubs/game")), "Cragnarok-" + version, archive);
        offer.put("version", version);
        offer.put("game", download(archive));
        if (options.containsKey("launcher-jar")) {
            Map<String, Object> launcher = download(Path.of(options.get("launcher-jar")));
            launcher.put("version", option("launcher-version", "1.0.1"));
            offer.put("launcher", launcher);
        }
        offer.put("lobby", option("lobby", "localhost:27016"));
        files.put("news.gif", Path.of(option("gif", "stubs/portal/news.gif")));
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        var portal = new StandInPortal(options);
        System.out.println("stand-in portal at http://127.0.0.1:" + portal.start() + " offering game "
                + portal.offer.get("version") + ", game archive " + portal.archive());
    }

    /** Starts serving on loopback and answers the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(option("port", "0"))), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The game archive as served. */
    public Path archive() {
        return files.get("Cragnarok-" + offer.get("version") + ".zip");
    }

    private String option(String name, String fallback) {
        return options.getOrDefault(name, fallback);
    }

    private Map<String, Object> download(Path file) throws IOException {
        String name = file.getFileName().toString();
        files.put(name, file);
        try {
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            return new LinkedHashMap<>(Map.of("url", "/files/" + name, "size", Files.size(file), "sha256", sha));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void zip(Path folder, String top, Path archive) throws IOException {
        try (var out = new ZipOutputStream(Files.newOutputStream(archive)); Stream<Path> walk = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(top + "/" + folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    // --- requests --------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + path;
            Map<String, Object> body = ex.getRequestMethod().equals("POST") ? body(ex) : Map.of();
            switch (route) {
                case "GET /api/version" -> json(ex, 200, offer);
                case "POST /api/login" -> login(ex, body);
                case "POST /api/register" -> register(ex, body);
                case "POST /api/refresh" -> refresh(ex, body);
                case "GET /api/me" -> {
                    Session s = session(ex);
                    if (s != null) json(ex, 200, visible(s.account));
                }
                case "POST /api/ticket" -> {
                    if (session(ex) != null) json(ex, 200, Map.of("ticket", secret()));
                }
                case "POST /api/logout" -> {
                    Session s = session(ex);
                    if (s != null) {
                        end(s);
                        json(ex, 200, Map.of());
                    }
                }
                case "POST /api/forgot" -> {
                    String email = Json.str(body, "email", "");
                    forgotten.add(email);
                    System.out.println("password reset asked for " + email + " (no mail is sent)");
                    json(ex, 200, Map.of());
                }
                case "GET /api/changelog" -> send(ex, 200, "application/json",
                        Files.readAllBytes(Path.of(option("changelog", "stubs/portal/changelog.json"))));
                case "GET /leaderboard", "GET /changelog" -> send(ex, 200, "text/html; charset=utf-8",
                        ("<!doctype html><title>Cragnarok</title><h1>" + path.substring(1)
                                + "</h1><p>Stand-in portal page.</p>").getBytes(StandardCharsets.UTF_8));
                default -> {
                    Path file = path.startsWith("/files/") ? files.get(path.substring(7)) : null;
                    if (file != null && ex.getRequestMethod().equals("GET")) {
                        ex.sendResponseHeaders(200, Files.size(file));
                        try (InputStream in = Files.newInputStream(file)) {
                            in.transferTo(ex.getResponseBody());
                        }
                    } else {
                        error(ex, 404, "not_found", "no " + route);
                    }
                }
            }
        } catch (IllegalArgumentException | ClassCastException bad) {
            error(ex, 400, "bad_request", String.valueOf(bad.getMessage()));
        }
    }

    private synchronized void login(HttpExchange ex, Map<String, Object> body) throws IOException {
        String identity = Json.str(body, "identity", "");
        for (Map<String, Object> account : accounts) {
            boolean named = identity.equalsIgnoreCase(Json.str(account, "email", ""))
                    || identity.equalsIgnoreCase(Json.str(account, "name", ""));
            if (named && Json.str(account, "password", "").equals(Json.str(body, "password", null))) {
                json(ex, 200, tokens(new Session(account)));
                return;
            }
        }
        error(ex, 401, "invalid_credentials", "wrong identity or password");
    }

    private synchronized void register(HttpExchange ex, Map<String, Object> body) throws IOException {
        String email = Json.str(body, "email", ""), name = Json.str(body, "name", ""),
                password = Json.str(body, "password", "");
        if (email.isBlank() || name.isBlank() || password.isBlank()) {
            error(ex, 400, "bad_request", "email, name and password are needed");
            return;
        }
        for (Map<String, Object> account : accounts) {
            if (email.equalsIgnoreCase(Json.str(account, "email", ""))) {
                error(ex, 409, "email_taken", "e-mail in use");
                return;
            }
            if (name.equalsIgnoreCase(Json.str(account, "name", ""))) {
                error(ex, 409, "name_taken", "name in use");
                return;
            }
        }
        Map<String, Object> account = new LinkedHashMap<>(Map.of("email", email, "name", name, "password", password,
                "level", 1, "xp", 0));
        accounts.add(account);
        json(ex, 200, tokens(new Session(account)));
    }

    private synchronized void refresh(HttpExchange ex, Map<String, Object> body) throws IOException {
        Session s = byRefresh.remove(Json.str(body, "refresh", ""));
        if (s == null) {
            error(ex, 401, "invalid_refresh", "refresh token unknown or spent");
            return;
        }
        byToken.remove(s.token);
        json(ex, 200, tokens(s));
    }

    /** Issues a fresh token pair for the session. */
    private Map<String, Object> tokens(Session s) {
        s.token = secret();
        s.refresh = secret();
        s.expires = System.currentTimeMillis() + tokenMillis;
        byToken.put(s.token, s);
        byRefresh.put(s.refresh, s);
        return Map.of("token", s.token, "refresh", s.refresh, "account", visible(s.account));
    }

    /** The session of the request's bearer token, or null once the error is sent. */
    private synchronized Session session(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Session s = auth != null && auth.startsWith("Bearer ") ? byToken.get(auth.substring(7)) : null;
        if (s == null || System.currentTimeMillis() > s.expires) {
            error(ex, 401, "invalid_token", s == null ? "no such token" : "token expired");
            return null;
        }
        return s;
    }

    private synchronized void end(Session s) {
        byToken.remove(s.token);
        byRefresh.remove(s.refresh);
    }

    private static Map<String, Object> visible(Map<String, Object> account) {
        Map<String, Object> copy = new LinkedHashMap<>(account);
        copy.remove("password");
        return copy;
    }

    private String secret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? Map.of() : Json.obj(text);
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        json(ex, status, Map.of("error", code, "message", message));
    }

    private static void json(HttpExchange ex, int status, Object reply) throws IOException {
        send(ex, status, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
