// Android's WebView under Robolectric, with a renderer behind it (a renderer is not rebuilt): each web view is a
// tab of headless Chromium (see Chromium). Pages load for real, their load, HTTP errors and link navigations reach
// the WebViewClient on the main thread, as do a page's navigations to other schemes (a script's calls to its app),
// the client may answer any request but media's itself (on a background thread), file:///android_asset/ is the app's
// assets, JavaScript runs, objects added with addJavascriptInterface answer the page's calls of their
// @JavascriptInterface methods on a bridge thread (from the first script of each page loaded after they were added),
// touches are mouse presses, and draw paints a screenshot of the page. Registered in robolectric.properties.
package unity;

import static unity.Chromium.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each WebView gets its own tab, opened lazily on first use. All events arrive on the socket's
 * thread, and client callbacks are posted to the main thread.
 */
@Implements(WebView.class)
public class ChromiumWebView extends ShadowWebView {
    private static final String BRIDGE = "__javaBridge";
    private static final String ASSETS = "file:///android_asset/";
    /**
     * One thread for all web views, so interface calls run in the order the pages made them and
     * never block the socket's thread.
     */
    private static final ExecutorService javaBridge = Executors.newSingleThreadExecutor();
    /**
     * The client's shouldInterceptRequest may take any time. Running it here keeps the socket's
     * thread, which carries every tab's answers and events, free.
     */
    private static final ExecutorService intercepts = Executors.newCachedThreadPool();

    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Object> interfaces = new HashMap<>();
    private final Map<String, String> interfaceScripts = new HashMap<>();
    private Chromium chromium;
    private String tab, mainFrame, mainUrl = "about:blank";
    /**
     * Set by navigate on the caller's thread and consumed by the socket's thread at the next main
     * document request; guarded by this.
     */
    private boolean ownNavigation;
    private String ownData;
    /** The renderer's answer to the last bridge or interface script, which a page loaded after it must have. */
    private CompletableFuture<?> scripts = CompletableFuture.completedFuture(null);

    /** The tab, opened at the view's size on first use. */
    private String tab() {
        if (tab != null) return tab;
        try {
            chromium = Chromium.get();
            String[] opened = chromium.open(this::onEvent);
            tab = opened[0];
            mainFrame = opened[1];
            chromium.send(tab, "Page.enable", json());
            // shown as Android shows a web view: its tab in front, where a page's timers and media run
            chromium.send(tab, "Page.bringToFront", json());
            chromium.send(tab, "Runtime.enable", json());
            chromium.send(tab, "Network.enable", json());
            // Kept so the first navigation waits until pages can call the bridge.
            scripts = chromium.send(tab, "Runtime.addBinding", json("name", BRIDGE));
            // every request but media's, which the player streams
            JSONArray requests = new JSONArray();
            for (String type : new String[] {"Document", "Stylesheet", "Image", "Font", "Script", "XHR", "Fetch", "Other"}) requests.put(json("resourceType", type));
            chromium.send(tab, "Fetch.enable", json("patterns", requests));
            // A view not yet laid out has no size; setFrame sizes the tab later.
            resizeTab(view.getWidth(), view.getHeight());
        } catch (Exception e) {
            throw new IllegalStateException("the web view's renderer, chromium, did not start: " + e, e);
        }
        return tab;
    }

    private void resizeTab(int width, int height) {
        if (tab == null || width <= 0 || height <= 0) return;
        // A scale of 1 makes one CSS pixel one view pixel, so touches need no conversion and a
        // screenshot matches the view's size.
        chromium.send(tab, "Emulation.setDeviceMetricsOverride", json("width", width, "height", height, "deviceScaleFactor", 1, "mobile", false));
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Super keeps the shadow's recorded state, such as the last loaded URL, for tests to read.
        super.loadUrl(url);
        navigate(url, null);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // With an http or asset base, the tab navigates to the base URL and the data is served as
        // that document, so the page gets the base's origin and relative URLs.
        if (baseUrl != null && (baseUrl.startsWith("http") || baseUrl.startsWith(ASSETS))) {
            navigate(baseUrl, data);
        } else {
            navigate("data:text/html;charset=utf-8;base64," + Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), null);
        }
    }

    /**
     * Navigates the tab as the app asked: its own navigation, which the client is not asked to override (a data or
     * about URL makes no request, so the next request, a page's, is the client's).
     */
    private void navigate(String url, String data) {
        String tab = tab();
        synchronized (this) {
            // Only http and asset URLs make a Document request that consumes this flag. Leaving it
            // false for data URLs keeps a stale flag from marking the page's next navigation as
            // the app's.
            ownNavigation = url.startsWith("http") || url.startsWith(ASSETS);
            ownData = data;
        }
        try {
            // Pages get only scripts registered before their load, so every pending registration
            // must be answered first.
            scripts.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the page's scripts did not reach the renderer: " + e, e);
        }
        // A data URL makes no request, so onPageStarted is posted here instead of in onRequest.
        if (url.startsWith("data:")) started(url);
        chromium.send(tab, "Page.navigate", json("url", url));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String tab = tab();
        // returnByValue makes objects come back as JSON values rather than remote references. The
        // call does not wait for the answer.
        chromium.send(tab, "Runtime.evaluate", json("expression", script, "returnByValue", true)).thenAccept(answer -> {
            // A thrown exception yields "null", as in WebView.
            String value = answer.has("exceptionDetails") ? "null" : jsonValue(answer.optJSONObject("result"));
            if (callback != null) main.post(() -> callback.onReceiveValue(value));
        });
    }

    /** The value as WebView hands it to the callback: JSON, "null" for undefined. */
    private static String jsonValue(JSONObject result) {
        // For example, the string hi gives "\"hi\"", 3 gives "3", and undefined has no value and
        // gives "null".
        Object value = result == null ? null : result.opt("value");
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        return value.toString();
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
        // Every annotated public method becomes a function that passes the object's name, the
        // method's name and its arguments as strings to the bridge. For example, app.add(2, 3)
        // sends {o: 'app', m: 'add', a: ['2', '3']}.
        StringBuilder script = new StringBuilder("window['" + name + "'] = {");
        for (Method method : object.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            script.append("'").append(method.getName()).append("': function() { ").append(BRIDGE)
                    .append("(JSON.stringify({o: '").append(name).append("', m: '").append(method.getName())
                    .append("', a: Array.prototype.map.call(arguments, String)})); },");
        }
        script.append("};");
        String tab = tab();
        // Chained with allOf, so navigate waits for every script registered so far. The identifier
        // is kept for removal.
        scripts = CompletableFuture.allOf(scripts, chromium.send(tab, "Page.addScriptToEvaluateOnNewDocument", json("source", script.toString()))
                .thenAccept(answer -> interfaceScripts.put(name, answer.optString("identifier"))));
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
        // The current page keeps its window object, but its calls find no interface and are
        // dropped.
        String script = interfaceScripts.remove(name);
        if (script != null && tab != null) chromium.send(tab, "Page.removeScriptToEvaluateOnNewDocument", json("identifier", script));
    }

    @Implementation(methodName = "onTouchEvent")
    protected boolean press(MotionEvent event) {
        // Any action other than down or up is sent as a move. clickCount is 1 on every event.
        String type = event.getAction() == MotionEvent.ACTION_DOWN ? "mousePressed" : event.getAction() == MotionEvent.ACTION_UP ? "mouseReleased" : "mouseMoved";
        String tab = tab();
        chromium.send(tab, "Input.dispatchMouseEvent", json("type", type, "x", event.getX(), "y", event.getY(), "button", "left", "clickCount", 1));
        return true;
    }

    /** Takes the frame as a view does; the page's viewport follows its size. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs View's own setFrame, so the view's layout state stays real.
        boolean changed = view.new PrivateAccess().super_setFrame(left, top, right, bottom);
        // For example, a frame of 0, 0, 320, 480 gives a 320 by 480 viewport.
        resizeTab(right - left, bottom - top);
        return changed;
    }

    /** Paints the page as it shows now. */
    @Implementation
    @Override
    protected void draw(Canvas canvas) {
        try {
            String tab = tab();
            // Blocks the drawing thread for up to 30 seconds.
            JSONObject shot = chromium.send(tab, "Page.captureScreenshot", json("format", "png")).get(30, TimeUnit.SECONDS);
            byte[] png = Base64.decode(shot.getString("data"), Base64.DEFAULT);
            Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
            // Drawn unscaled at the top left. Bytes that do not decode leave the canvas as it was.
            if (page != null) canvas.drawBitmap(page, 0, 0, null);
        } catch (Exception e) {
            throw new IllegalStateException("no screenshot of the page: " + e, e);
        }
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        if (tab != null) chromium.close(tab);
        // The next use opens a new tab.
        tab = null;
    }

    /** A tab's event, on the socket's thread. */
    private void onEvent(JSONObject message) {
        try {
            JSONObject params = message.optJSONObject("params");
            switch (message.getString("method")) {
                case "Fetch.requestPaused":
                    onRequest(params);
                    break;
                case "Page.frameRequestedNavigation":
                    String to = params.getString("url");
                    // Schemes the browser handles itself stay with it. Any other, such as an app's
                    // own scheme, goes to the client; matching ignores case.
                    if (!to.matches("(?i)(https?|about|data|blob|javascript|file):.*")) {
                        main.post(() -> client().shouldOverrideUrlLoading(view, request(to, false)));
                    }
                    break;
                case "Page.frameNavigated":
                    // Only the main frame, which has no parent, sets the URL that onPageFinished
                    // reports.
                    if (!params.getJSONObject("frame").has("parentId")) mainUrl = params.getJSONObject("frame").getString("url");
                    break;
                case "Network.responseReceived":
                    JSONObject response = params.getJSONObject("response");
                    if (isMainDocument(params) && response.getInt("status") >= 400) {
                        WebResourceRequest request = request(response.getString("url"), false);
                        String reason = response.optString("statusText");
                        WebResourceResponse error = new WebResourceResponse(response.optString("mimeType", "text/html"), "utf-8",
                                response.getInt("status"), reason.isEmpty() ? "Error" : reason, headers(response.optJSONObject("headers")), null);
                        main.post(() -> client().onReceivedHttpError(view, request, error));
                    }
                    break;
                case "Page.loadEventFired":
                    // Copied now, so the callback gets the URL as it was when the load event
                    // fired.
                    String url = mainUrl;
                    main.post(() -> client().onPageFinished(view, url));
                    break;
                case "Runtime.bindingCalled":
                    if (BRIDGE.equals(params.getString("name"))) callInterface(new JSONObject(params.getString("payload")));
                    break;
                case "Inspector.targetCrashed":
                    main.post(() -> client().onRenderProcessGone(view, new RenderProcessGoneDetail() {
                        @Override
                        public boolean didCrash() {
                            return true;
                        }

                        @Override
                        public int rendererPriorityAtExit() {
                            return 0;
                        }
                    }));
                    break;
            }
        } catch (JSONException e) {
            // A malformed event is logged so the socket's thread goes on with the next.
            System.err.println("web view: " + e);
        }
    }

    private boolean isMainDocument(JSONObject params) {
        return "Document".equals(params.optString("type")) && params.optString("frameId").equals(mainFrame);
    }

    /**
     * A request of the main frame's document: the app's own navigation goes on (with its data), a page's is the
     * client's to override; the page starts once its navigation goes on. Any other request goes on.
     */
    private void onRequest(JSONObject params) throws JSONException {
        String id = params.getString("requestId");
        JSONObject request = params.getJSONObject("request");
        // Subresources and subframe documents go on; the client may still answer them.
        if (!"Document".equals(params.optString("resourceType")) || !params.getString("frameId").equals(mainFrame)) {
            proceed(id, request.getString("url"));
            return;
        }
        boolean own;
        String data;
        // The flag is consumed once: only the first main document request after navigate is the
        // app's own.
        synchronized (this) {
            own = ownNavigation;
            data = ownData;
            ownNavigation = false;
            ownData = null;
        }
        if (own && data != null) {
            started(request.getString("url"));
            // The app's data is served as the base URL's document, without asking the client.
            chromium.send(tab, "Fetch.fulfillRequest", json("requestId", id, "responseCode", 200,
                    "responseHeaders", new JSONArray().put(json("name", "Content-Type", "value", "text/html; charset=utf-8")),
                    "body", Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        } else if (own) {
            started(request.getString("url"));
            proceed(id, request.getString("url"));
        } else {
            // A page's navigation counts as having a gesture.
            WebResourceRequest asked = request(request.getString("url"), true);
            // The client decides on the main thread; meanwhile the request stays paused.
            main.post(() -> {
                boolean override = client().shouldOverrideUrlLoading(view, asked);
                if (!override) client().onPageStarted(view, asked.getUrl().toString(), null);
                // Aborting the request cancels the navigation.
                if (override) chromium.send(tab, "Fetch.failRequest", json("requestId", id, "errorReason", "Aborted"));
                else proceed(id, asked.getUrl().toString());
            });
        }
    }

    /** A request goes on to the network (an asset to the app's assets) unless the client answers it itself. */
    private void proceed(String id, String url) {
        intercepts.execute(() -> {
            WebResourceResponse response = client().shouldInterceptRequest(view, request(url, false));
            if (response == null && url.startsWith(ASSETS)) response = asset(Uri.parse(url).getPath().substring("/android_asset/".length()));
            if (response == null) {
                chromium.send(tab, "Fetch.continueRequest", json("requestId", id));
                return;
            }
            try (InputStream data = response.getData()) {
                byte[] body = data == null ? new byte[0] : data.readAllBytes();
                // For example, text/html with encoding utf-8 gives text/html; charset=utf-8.
                String type = response.getMimeType() + (response.getEncoding() == null ? "" : "; charset=" + response.getEncoding());
                JSONArray headers = new JSONArray().put(json("name", "Content-Type", "value", type));
                if (response.getResponseHeaders() != null) {
                    for (Map.Entry<String, String> header : response.getResponseHeaders().entrySet()) {
                        headers.put(json("name", header.getKey(), "value", header.getValue()));
                    }
                }
                // A status of 0 or less is sent as 200.
                chromium.send(tab, "Fetch.fulfillRequest", json("requestId", id, "responseCode", response.getStatusCode() > 0 ? response.getStatusCode() : 200,
                        "responseHeaders", headers, "body", Base64.encodeToString(body, Base64.NO_WRAP)));
            } catch (IOException e) {
                // The body could not be read, so the request fails instead of staying paused.
                chromium.send(tab, "Fetch.failRequest", json("requestId", id, "errorReason", "Failed"));
            }
        });
    }

    private WebResourceResponse asset(String name) {
        // Guessed from the name's extension; an unknown extension is served as
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(name);
        try {
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, null, view.getContext().getAssets().open(name));
        } catch (IOException e) {
            // A missing asset gives a 404 with an empty body.
            return new WebResourceResponse("text/plain", null, 404, "Not Found", null, null);
        }
    }

    private void started(String url) {
        main.post(() -> client().onPageStarted(view, url, null));
    }

    private void callInterface(JSONObject call) throws JSONException {
        Object target = interfaces.get(call.getString("o"));
        JSONArray args = call.getJSONArray("a");
        // An unknown or removed object name drops the call.
        if (target == null) return;
        // The first annotated public method with that name and argument count is called.
        // getMethods gives no fixed order among overloads.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(call.getString("m")) || method.getParameterCount() != args.length()
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                String arg = args.getString(i);
                // Arguments arrive as strings. An int truncates, so "2.9" gives 2. A boolean is
                // true only for "true" in any case. Any other type gets the string itself.
                values[i] = type == int.class ? (Object) (int) Double.parseDouble(arg) : type == double.class ? (Object) Double.parseDouble(arg)
                        : type == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg;
            }
            // Without this, a public method declared in a non-public class, such as an anonymous
            // one, could not be invoked.
            method.setAccessible(true);
            javaBridge.execute(() -> {
                try {
                    method.invoke(target, values);
                } catch (ReflectiveOperationException e) {
                    System.err.println("web view: " + e);
                }
            });
            return;
        }
    }

    private WebViewClient client() {
        WebViewClient client = getWebViewClient();
        // With no client set, a plain WebViewClient gives WebView's defaults: no override and no
        // interception.
        return client != null ? client : new WebViewClient();
    }

    /**
     * Every request is described as a main frame GET with no headers and no redirect, subresources
     * included.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return gesture;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    private static Map<String, String> headers(JSONObject headers) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (headers == null) return map;
        for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, headers.getString(key));
        }
        return map;
    }
}
