/*
 * A stand-in for the GitHub contents API calls that GitHubBackend makes, used because GitHub
 * cannot be reached from this machine. It keeps files in memory and listens on 127.0.0.1:
 *   GET /repos/{owner}/{repo}/contents/{path}  -> the file's base64 content and sha, 404 when missing
 *   PUT /repos/{owner}/{repo}/contents/{path}  -> creates or updates the file only when the given sha
 *       is the current one (409 when it is not, 422 when none is given for an existing file)
 * A wrong token gets 401, and past `limit` requests an hour a token gets 403 with GitHub's
 * rate-limit headers. Every owner/repository exists. Tests start it in-process on port 0; for a
 * run, see the README.
 */
package middle.clicker.swatplan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;

public final class GitHubStandIn {
    private final HttpServer server;
    private final String token;
    private final int limit;
    // "owner/repo/path" (owner and repository lowercased, as GitHub ignores their case) -> content.
    private final Map<String, byte[]> files = new HashMap<>();
    private long windowEnd;
    private int used;

    public GitHubStandIn(String token, int port, int limit) throws IOException {
        this.token = token;
        this.limit = limit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/repos/", this::handle);
        server.start();
    }

    /** The base address to give the app as swatplan.github.api. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            // A PUT body that is not JSON with base64 content.
            send(exchange, 400, message("Problems parsing JSON"));
        }
    }

    private void answer(HttpExchange exchange) throws Exception {
        // /repos/{owner}/{repo}/contents/{path}
        String[] parts = exchange.getRequestURI().getPath().split("/", 6);
        if (parts.length < 6 || !parts[4].equals("contents") || parts[5].isEmpty()) {
            send(exchange, 404, message("Not Found"));
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, message("Bad credentials"));
            return;
        }
        // A fixed hourly window per server, as the stand-in serves one token.
        long now = System.currentTimeMillis();
        if (now >= windowEnd) { windowEnd = now + 3_600_000; used = 0; }
        exchange.getResponseHeaders().set("x-ratelimit-reset", Long.toString(windowEnd / 1000));
        exchange.getResponseHeaders().set("x-ratelimit-remaining", Integer.toString(Math.max(0, limit - used - 1)));
        if (used++ >= limit) {
            exchange.getResponseHeaders().set("x-ratelimit-remaining", "0");
            send(exchange, 403, message("API rate limit exceeded"));
            return;
        }
        String key = parts[2].toLowerCase() + "/" + parts[3].toLowerCase() + "/" + parts[5];
        byte[] current = files.get(key);
        String currentSha = current == null ? null : sha(current);
        if (exchange.getRequestMethod().equals("GET")) {
            if (current == null) send(exchange, 404, message("Not Found"));
            else send(exchange, 200, new JSONObject().put("type", "file").put("encoding", "base64").put("path", parts[5])
                .put("size", current.length).put("sha", currentSha).put("content", Base64.getMimeEncoder().encodeToString(current)));
        } else if (exchange.getRequestMethod().equals("PUT")) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String given = body.optString("sha", null);
            if (current != null && given == null) {
                send(exchange, 422, message("Invalid request. \"sha\" wasn't supplied."));
            } else if (!Objects.equals(given, currentSha)) {
                send(exchange, 409, message(parts[5] + " does not match " + given));
            } else {
                byte[] content = Base64.getMimeDecoder().decode(body.getString("content"));
                files.put(key, content);
                send(exchange, current == null ? 201 : 200, new JSONObject().put("content",
                    new JSONObject().put("path", parts[5]).put("sha", sha(content))));
            }
        } else {
            send(exchange, 405, message("Method Not Allowed"));
        }
    }

    // A file's sha is git's blob id: SHA-1 of "blob <size>\0" followed by the content.
    private static String sha(byte[] content) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(("blob " + content.length + "\0").getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(content)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Arguments: token [port, 0 or none to pick one] [requests an hour, 5000 by default]. */
    public static void main(String[] args) throws IOException {
        GitHubStandIn standIn = new GitHubStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0,
            args.length > 2 ? Integer.parseInt(args[2]) : 5000);
        System.out.println("GitHub stand-in listening: -Dswatplan.github.api=" + standIn.address());
    }
}
