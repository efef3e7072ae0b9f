// The renderer behind Android's WebView under Robolectric (a renderer is not rebuilt): Debian's headless Chromium,
// started once, driven over the DevTools protocol, one tab a web view.
package unity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One browser for the whole test run and one WebSocket to it. Each command carries a fresh id and
 * its answer completes the future stored under that id. Events are routed by their sessionId to
 * the handler of the tab that opened that session.
 */
public final class Chromium implements WebSocket.Listener {
    private static Chromium instance;

    private final WebSocket socket;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CompletableFuture<JSONObject>> answers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<JSONObject>> tabs = new ConcurrentHashMap<>();
    private final StringBuilder partial = new StringBuilder();

    /** Starts the browser ahead of the first page, so a page's first render does not wait for it. */
    public static void start() throws IOException {
        get();
    }

    /**
     * Synchronized so that web views used at once for the first time still start only one browser.
     */
    static synchronized Chromium get() throws IOException {
        if (instance == null) instance = new Chromium();
        return instance;
    }

    private Chromium() throws IOException {
        Process process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--hide-scrollbars", "--remote-debugging-port=0",
                // as Android's WebView, a page loaded from data (an ad's player) may load from this machine's addresses
                "--disable-features=LocalNetworkAccessChecks",
                // as Android's WebView, any page may load the app's assets (file:///android_asset/, which ChromiumWebView
                // serves), and media may start with sound without a gesture (every web view of the program allows it)
                "--disable-web-security", "--autoplay-policy=no-user-gesture-required",
                "--user-data-dir=" + Files.createTempDirectory("chromium"), "about:blank").redirectErrorStream(true).start();
        // The browser outlives nothing: it is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String address = null;
        // With port 0 the browser picks its own port, so the DevTools address is read from the
        // line of its output that carries it.
        for (String line; address == null && (line = output.readLine()) != null; ) {
            if (line.contains("ws://")) address = line.substring(line.indexOf("ws://"));
        }
        // The output ended before any address appeared.
        if (address == null) throw new IOException("chromium did not start");
        // Keeps reading the rest of the output, so the browser never blocks on a full pipe. As a
        // daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) ;
            } catch (IOException ignored) {
            }
        }, "chromium output");
        drain.setDaemon(true);
        drain.start();
        // Waits for the connection, so a returned instance can always send.
        socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(address), this).join();
    }

    /**
     * Takes keys and values in pairs. An odd count throws on the last key, and a key that is not a
     * String throws a ClassCastException.
     */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            // JSONException is checked; callers get an unchecked exception instead.
            for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** Sends a command to the browser (tab null) or a tab; answers its result. */
    CompletableFuture<JSONObject> send(String tab, String method, JSONObject params) {
        // Ids start at 1 and stay unique across threads.
        int id = ids.incrementAndGet();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        // Registered before sending, so an answer that arrives at once still finds its future.
        answers.put(id, answer);
        JSONObject message = json("id", id, "method", method, "params", params);
        // The sessionId sends the command to that tab's session rather than to the browser.
        if (tab != null) message = json("id", id, "method", method, "params", params, "sessionId", tab);
        // Java's WebSocket allows one outstanding send at a time. Holding the lock until the send
        // completes keeps concurrent senders from failing.
        synchronized (socket) {
            socket.sendText(message.toString(), true).join();
        }
        return answer;
    }

    /** Opens a tab whose events reach the given handler, on the socket's thread; answers its session and frame ids. */
    String[] open(Consumer<JSONObject> events) throws Exception {
        String target = send(null, "Target.createTarget", json("url", "about:blank")).get(30, TimeUnit.SECONDS).getString("targetId");
        // With flatten, the tab's messages come over this same socket, tagged with its sessionId.
        // The target's id serves as its main frame's id.
        String tab = send(null, "Target.attachToTarget", json("targetId", target, "flatten", true)).get(30, TimeUnit.SECONDS).getString("sessionId");
        tabs.put(tab, events);
        return new String[] {tab, target};
    }

    /**
     * Removed first, so events of the closing tab no longer reach its web view. The close is not
     * awaited.
     */
    void close(String tab) {
        tabs.remove(tab);
        send(tab, "Page.close", json());
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        // Nothing is delivered until requested. One message at a time keeps the partial buffer on
        // a single thread.
        webSocket.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // A message may arrive in several parts, and only the last completes it.
        partial.append(data);
        if (last) {
            String text = partial.toString();
            partial.setLength(0);
            try {
                JSONObject message = new JSONObject(text);
                // Messages with an id answer commands; all others are events.
                if (message.has("id")) {
                    // An unknown id leaves answer null. The resulting exception is caught below
                    // and only logged.
                    CompletableFuture<JSONObject> answer = answers.remove(message.getInt("id"));
                    // A command's error reaches its caller as an IOException from the future.
                    if (message.has("error")) answer.completeExceptionally(new IOException(message.getJSONObject("error").optString("message")));
                    else answer.complete(message.getJSONObject("result"));
                } else {
                    // Browser-level events carry no sessionId, match no tab, and are dropped.
                    Consumer<JSONObject> tab = tabs.get(message.optString("sessionId"));
                    if (tab != null) tab.accept(message);
                }
            } catch (JSONException | RuntimeException e) {
                System.err.println("chromium: " + e);
            }
        }
        // Returning null lets the socket reuse the data at once, which is harmless because it was
        // already copied into the buffer.
        webSocket.request(1);
        return null;
    }
}
