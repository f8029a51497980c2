// Stand-in for the mobile backend server, used by the tests and the example.
// It is NOT the real server: it covers only the few endpoints the client library calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Small HTTP stand-in for the mobile backend: login/logout, OAuth token issue, SSO token exchange,
 * current user read/update, app settings and an echo for custom APIs. All answers are JSON.
 * Data comes from a {@link Properties} object (see backend-data.properties); users live in memory.
 */
public final class MobileBackendStandIn {
    /** Port used by {@link #main} when none is given. */
    public static final int DEFAULT_PORT = 8089;

    private static final String P = "/mobile/platform";
    private static final List<String> PROFILE_KEYS = List.of("firstName", "lastName", "email");
    private static final Pattern JWT = Pattern.compile("[\\w-]+\\.([\\w-]+)\\.[\\w-]*");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Caller BAD = new Caller(true, null);
    private static final Caller ANONYMOUS = new Caller(false, null);

    private final String backendId, anonymousKey, clientId, clientSecret, tokenPath;
    private final long lifetime;
    private final Object settings;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** User JSON by username; each map is replaced, never changed, so it can be answered as is. */
    private final Map<String, Map<String, Object>> profiles = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** An issued access token: its user (null for client credentials) and expiry in epoch millis. */
    private record Token(String user, long expiresAt) { }

    /** Who sent a request: {@code bad} for bad credentials, else {@code user} (null when anonymous). */
    private record Caller(boolean bad, String user) { }

    /** An answer (status and JSON body); handlers throw it to answer with an error. */
    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final transient Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Creates a stand-in from the given data; values are read now, so later changes to it are ignored.
     *
     * @param data the backend data, with the keys of backend-data.properties
     * @throws IllegalArgumentException if a required key is missing or a value is malformed
     */
    public MobileBackendStandIn(Properties data) {
        backendId = required(data, "mobileBackendId");
        anonymousKey = required(data, "anonymousKey");
        clientId = required(data, "clientId");
        clientSecret = required(data, "clientSecret");
        tokenPath = data.getProperty("tokenPath", "/oauth2/v1/token").trim();
        lifetime = Long.parseLong(data.getProperty("tokenLifetimeSeconds", "3600").trim());
        settings = Json.parse(data.getProperty("settings", "{}"));
        for (String name : data.getProperty("users", "").split(",")) {
            String u = name.trim();
            if (!u.isEmpty()) {
                passwords.put(u, required(data, "user." + u + ".password"));
                Map<String, Object> profile = new LinkedHashMap<>(Map.of("username", u));
                PROFILE_KEYS.forEach(k -> profile.put(k, data.getProperty("user." + u + "." + k, "")));
                profiles.put(u, profile);
            }
        }
    }

    /**
     * Loads a data file in {@link Properties} format (UTF-8).
     *
     * @param file the data file
     * @return the loaded data
     * @throws IOException if the file cannot be read
     */
    public static Properties loadData(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port the port, or 0 for any free port
     * @throws IOException if the port cannot be bound
     * @throws IllegalStateException if already started
     */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the port being listened on; throws IllegalStateException if not started */
    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /** Stops serving; does nothing if not started. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Runs the stand-in until the process is killed.
     *
     * @param args optional port (default {@value #DEFAULT_PORT}) and data file
     *             (default stubs/backend/backend-data.properties, relative to the working directory)
     * @throws IOException if the data cannot be read or the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/backend/backend-data.properties");
        MobileBackendStandIn standIn = new MobileBackendStandIn(loadData(file));
        standIn.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Mobile backend stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = new Reply(200, route(ex));
        } catch (Reply r) {
            reply = r;
        } catch (IllegalArgumentException e) {
            reply = fail(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = fail(500, "internal error: " + e);
        }
        byte[] out = Json.write(reply.body).getBytes(UTF_8);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status, head ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(head ? new byte[0] : out);
        }
    }

    private Object route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/mobile/custom/")) {
            Caller c = caller(ex);
            if (c.bad()) {
                throw fail(401, "bad credentials");
            }
            String q = ex.getRequestURI().getRawQuery();
            return object("method", method, "path", path, "query", form(q == null ? "" : q),
                    "body", parseBody(ex, raw), "caller", c.user() == null ? "anonymous" : c.user());
        }
        if (method.equals("POST") && path.equals(tokenPath)) {
            return token(ex, raw);
        }
        switch (method + " " + path) {
            case "GET " + P + "/users/login":
                Caller c = caller(ex);
                if (!isScheme(header(ex, "Authorization"), "Basic ") || c.user() == null) {
                    throw fail(401, "invalid username or password");
                }
                return profiles.get(c.user());
            case "GET " + P + "/users/logout":
                return message("logged out");
            case "GET " + P + "/sso/exchange-token":
                return exchangeToken(header(ex, "Authorization"));
            case "GET " + P + "/users/~":
                return profiles.get(requireUser(ex));
            case "PUT " + P + "/users/~":
                return updateProfile(requireUser(ex), Json.parse(new String(raw, UTF_8)));
            case "GET " + P + "/appconfig/client":
                return settings;
            default:
                throw fail(404, "not found: " + method + " " + path);
        }
    }

    private Caller caller(HttpExchange ex) {
        String auth = header(ex, "Authorization");
        if (auth == null) {
            return ANONYMOUS;
        } else if (isScheme(auth, "Bearer ")) {
            Token t = liveToken(auth.substring(7).trim());
            return t == null ? BAD : new Caller(false, t.user());
        } else if (!isScheme(auth, "Basic ") || !backendId.equals(header(ex, "Oracle-Mobile-Backend-Id"))) {
            return BAD;
        } else if (auth.substring(6).trim().equals(anonymousKey)) {
            return ANONYMOUS;
        }
        String[] up = decodeBasic(auth);
        return up != null && up[1].equals(passwords.get(up[0])) ? new Caller(false, up[0]) : BAD;
    }

    private String requireUser(HttpExchange ex) {
        Caller c = caller(ex);
        if (c.user() == null) {
            throw fail(401, c.bad() ? "bad credentials" : "a user is required");
        }
        return c.user();
    }

    private Token liveToken(String value) {
        Token t = tokens.get(value);
        if (t != null && System.currentTimeMillis() >= t.expiresAt()) {
            tokens.remove(value, t);
            return null;
        }
        return t;
    }

    private Object token(HttpExchange ex, byte[] raw) {
        String[] client = decodeBasic(header(ex, "Authorization"));
        if (client == null || !client[0].equals(clientId) || !client[1].equals(clientSecret)) {
            throw new Reply(401, oauthError("invalid_client", "unknown client or wrong secret"));
        }
        Map<String, Object> form = form(new String(raw, UTF_8));
        Object grant = form.get("grant_type");
        if ("password".equals(grant)) {
            Object user = form.get("username");
            Object password = form.get("password");
            if (user == null || password == null || !password.equals(passwords.get(user))) {
                throw new Reply(401, oauthError("invalid_grant", "wrong username or password"));
            }
            return issue((String) user);
        } else if ("client_credentials".equals(grant)) {
            return issue(null);
        }
        throw new Reply(400, oauthError("unsupported_grant_type", "unsupported grant_type: " + grant));
    }

    private Object exchangeToken(String auth) {
        Matcher m = JWT.matcher(isScheme(auth, "Bearer ") ? auth.substring(7).trim() : "");
        String sub = null;
        try {
            // In this stub the identity-provider token is accepted if its middle segment decodes
            // to JSON with a sub claim naming a known user. Its signature, issuer and expiry are
            // never checked, whereas a real backend validates such a token before exchanging it.
            if (m.matches() && Json.parse(new String(Base64.getUrlDecoder().decode(m.group(1)), UTF_8))
                    instanceof Map<?, ?> claims && claims.get("sub") instanceof String s) {
                sub = s;
            }
        } catch (IllegalArgumentException e) {
            sub = null;
        }
        if (sub == null || !profiles.containsKey(sub)) {
            throw fail(401, "identity provider token not accepted");
        }
        return issue(sub);
    }

    private Object issue(String user) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(value, new Token(user, System.currentTimeMillis() + lifetime * 1000));
        return object("access_token", value, "token_type", "Bearer", "expires_in", lifetime);
    }

    private Object updateProfile(String user, Object body) {
        if (!(body instanceof Map<?, ?> update)) {
            throw fail(400, "body must be a JSON object");
        }
        for (String k : PROFILE_KEYS) {
            if (update.containsKey(k) && !(update.get(k) instanceof String)) {
                throw fail(400, k + " must be a string");
            }
        }
        return profiles.compute(user, (u, old) -> {
            Map<String, Object> p = new LinkedHashMap<>(old);
            PROFILE_KEYS.stream().filter(update::containsKey).forEach(k -> p.put(k, update.get(k)));
            return p;
        });
    }

    private static Object parseBody(HttpExchange ex, byte[] raw) {
        String text = new String(raw, UTF_8);
        String type = String.valueOf(header(ex, "Content-Type")).toLowerCase(Locale.ROOT);
        if (raw.length == 0) {
            return null;
        } else if (type.contains("json")) {
            return Json.parse(text);
        }
        return type.startsWith("application/x-www-form-urlencoded") ? form(text) : text;
    }

    /** Decodes name=value pairs joined by '&' (form body or raw query); a repeated name keeps its last value. */
    private static Map<String, Object> form(String text) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return fields;
    }

    /** Returns {name, password} from an "Authorization: Basic base64(name:password)" value, or null. */
    private static String[] decodeBasic(String auth) {
        try {
            String s = isScheme(auth, "Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8) : "";
            int colon = s.indexOf(':');
            return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isScheme(String auth, String scheme) {
        return auth != null && auth.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static String required(Properties data, String key) {
        String v = data.getProperty(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("missing data key: " + key);
        }
        return v.trim();
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> message(String text) {
        return object("message", text);
    }

    private static Map<String, Object> oauthError(String error, String description) {
        return object("error", error, "error_description", description);
    }

    private static Reply fail(int status, String text) {
        return new Reply(status, message(text));
    }

    /** Minimal JSON reader/writer over Map, List, String, Number (Long, BigInteger, BigDecimal), Boolean, null. */
    private static final class Json {
        private static final Pattern LITERAL =
                Pattern.compile("true|false|null|-?(?:0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value(0);
            if (p.peek() != 0) {
                throw p.error("trailing characters");
            }
            return v;
        }

        private Object value(int depth) {
            if (depth > 256) {
                throw error("nested too deeply");
            } else if (eat('[')) {
                List<Object> list = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        list.add(value(depth + 1));
                    } while (eat(','));
                    expect(']');
                }
                return list;
            } else if (eat('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        String key = string();
                        expect(':');
                        map.put(key, value(depth + 1));
                    } while (eat(','));
                    expect('}');
                }
                return map;
            } else if (peek() == '"') {
                return string();
            }
            Matcher m = LITERAL.matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw error("unexpected input");
            }
            i = m.end();
            String t = m.group();
            if (t.equals("null") || t.equals("true") || t.equals("false")) {
                return t.equals("null") ? null : Boolean.valueOf(t);
            } else if (m.group(1) != null || m.group(2) != null) {
                return new BigDecimal(t);
            }
            BigInteger n = new BigInteger(t);
            return n.bitLength() < 64 ? (Object) n.longValue() : n;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = i < s.length() ? s.charAt(i++) : 0) != '"'; ) {
                int k = c == '\\' && i < s.length() ? "\"\\/bfnrtu".indexOf(s.charAt(i++)) : -2;
                if (k == -2 && c >= 0x20) {
                    b.append(c);
                } else if (k >= 0 && k < 8) {
                    b.append("\"\\/\b\f\n\r\t".charAt(k));
                } else if (k == 8 && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
                } else {
                    throw error(c < 0x20 ? "unterminated string or control character" : "bad escape");
                }
            }
            return b.toString();
        }

        /** Skips whitespace and returns the next character, or 0 at the end. */
        private char peek() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return i < s.length() ? s.charAt(i) : 0;
        }

        private boolean eat(char c) {
            boolean found = peek() == c;
            i += found ? 1 : 0;
            return found;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("invalid JSON: " + what + " at offset " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            if (v instanceof Map<?, ?> m) {
                m.forEach((k, val) -> b.append(b.length() == 0 ? "{" : ",").append(write(String.valueOf(k)))
                        .append(':').append(write(val)));
                return m.isEmpty() ? "{}" : b.append('}').toString();
            } else if (v instanceof List<?> l) {
                l.forEach(item -> b.append(b.length() == 0 ? "[" : ",").append(write(item)));
                return l.isEmpty() ? "[]" : b.append(']').toString();
            } else if (v == null || v instanceof Number || v instanceof Boolean) {
                return String.valueOf(v);
            }
            for (char c : v.toString().toCharArray()) {
                int k = "\"\\\n\r\t".indexOf(c);
                b.append(k >= 0 ? "\\" + "\"\\nrt".charAt(k)
                        : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return "\"" + b + "\"";
        }
    }
}
