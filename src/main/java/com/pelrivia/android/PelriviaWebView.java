/*
 * Runs an Android WebView for native code, which drives it through the public methods and receives
 * page, click, error, crash, script and metric events through the native methods. The mode bit
 * mask chosen at construction decides how it renders. With advanced capturing, the WebView is
 * shown in a Presentation on a virtual display that draws into the surface from IWebSurface.
 * Otherwise it is laid out at the given size, optionally on a software layer, added to the window
 * by SetVisible, and CaptureTexture draws it into the surface's canvas. Touch sets a click flag
 * that the WebViewClient consumes to report the next navigation as a click instead of following
 * it.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelriviaWebView {
    /**
     * mode is a bit mask of the constants declared below; for example 5 enables bitmap capturing
     * and resource tracking, and 17 (bitmap capturing plus software layer) puts the WebView on a
     * software layer.
     */
    public PelriviaWebView(Activity activity, IWebSurface surface, int width, int height, int mode, long peer) {

        this.peer = peer;

        mainActivity = activity;

        isCapturingBitmap = (mode & BITMAP_CAPTURING) != 0;
        isUseAdvancedCapturing = (mode & ADVANCED_CAPTURING) != 0;

        webSurface = surface;

        this.width = width;
        this.height = height;
        webView = new WebView(mainActivity);

        // Advanced capturing takes precedence: with mode 18 (advanced plus software layer) this
        // branch runs and the software-layer bit is ignored.
        if (isUseAdvancedCapturing) {

            DisplayManager displayManager = (DisplayManager) mainActivity.getSystemService(Context.DISPLAY_SERVICE);

            // The virtual display renders straight into webSurface's Surface at the requested size
            // with default density.
            virtualDisplay = displayManager.createVirtualDisplay(
                    "WebViewDisplay" + displayID,
                    width, height,
                    DisplayMetrics.DENSITY_DEFAULT,
                    webSurface.GetSurface(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);

            // The static counter gives each virtual display a distinct name within the process.
            ++displayID;

            Display display = virtualDisplay.getDisplay();
            displayContext = mainActivity.createDisplayContext(display);
            presentation = new PelriviaPresentation(displayContext, display);
        }
        else if (isCapturingBitmap && (mode & USE_SOFTWARE_LAYER) != 0) {
            // Reached only when bitmap capturing is also on, so bit 16 on its own has no effect.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The view is laid out at full size even when it is never attached, so that draw calls in
        // CaptureTexture have a size to render at.
        webView.layout(0, 0, width, height);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        //removing scroll from right side
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // A fixed 100 percent scale, together with wide viewport and overview mode turned off,
        // keeps page layout tied to the given width and height.
        webView.setInitialScale(100);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // isAlreadyLoaded is cleared for each new page so that onPageFinished reports the
                // page only once.
                isLoading = true;
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
                super.onPageFinished(view, url);

                // onPageFinished can fire more than once per page; only the first call after
                // onPageStarted flushes cookies, records lastUrl and notifies native code.
                if (isAlreadyLoaded)
                    return;

                isAlreadyLoaded = true;
                CookieManager.getInstance().flush();
                lastUrl = url;
                OnHtmlLoaded();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // This fires for any resource the page requests, so the request URL is added to
                // tell native code which one failed.
                if (errorResponse != null) {
                    int statusCode = errorResponse.getStatusCode();
                    String message = errorResponse.getReasonPhrase() + "\nUrl: "
                            + request.getUrl().toString();
                    OnReceivedError(statusCode, message);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView that the loss of the renderer was handled, so
                // the app process is not killed; the view is destroyed and native code is
                // notified.
                if(webView != null) {
                    webView.destroy();
                }
                OnCrashed();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigations that start while a page is still loading proceed unchanged.
                if(isLoading) {
                    return false;
                }

                // After Touch, the first navigation is cancelled and its URL is reported as a
                // click; the flag is cleared so later navigations load normally.
                if(isUnderClickProcessing) {
                    isUnderClickProcessing = false;

                    lastUrl = request.getUrl().toString();
                    OnClicked(lastUrl);
                    return true;
                }

                return false;
            }
        };
        webView.setWebViewClient(webViewClient);
        // Touches delivered to the view are consumed here and only report a click on the last
        // loaded URL; Touch bypasses this listener because it calls onTouchEvent directly.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    OnClicked(lastUrl);

                return true;
            }
        });

        // Initialize layout parameters
        layoutParams = new WindowManager.LayoutParams(
                width, // Specify the width
                height, // Specify the height
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                PixelFormat.TRANSLUCENT); // Specify the pixel format

        // The window built from these parameters is a translucent top-left panel that cannot
        // receive touches; SetVisible adds it and Resize updates its size.
        layoutParams.gravity = Gravity.TOP | Gravity.START; // Anchor to top-left corner
        layoutParams.x = 0; // X-coordinate relative to the top-left corner
        layoutParams.y = 0; // Y-coordinate relative to the top-left corner

        // Each tracker exposes a JavaScript object under a fixed name, whose onResourceEvent is
        // called by page scripts with a JSON string.
        boolean isUseResourceTracking = (mode & USE_RESOURCE_TRACKER) != 0;
        if (isUseResourceTracking) {
            resourceMonitor = new ResourceMonitorInterface();
            webView.addJavascriptInterface(resourceMonitor, "resourceMonitor");
        }

        boolean isUseCPUTracking = (mode & USE_CPU_TRACKER) != 0;
        if (isUseCPUTracking) {
            cpuMonitor = new CPUMonitorInterface();
            webView.addJavascriptInterface(cpuMonitor, "cpuMonitor");
        }

        // The presentation is shown last, after the WebView is fully configured, so that it
        // displays the WebView on the virtual display.
        if(isUseAdvancedCapturing) {
            presentation.setContentView(webView);
            presentation.show();
        }
    }

    /**
     * The logging chrome client is installed whether debugging is being turned on or off; the
     * debugging switch itself applies to every WebView in the process.
     */
    public void SetWebContentsDebuggingEnabled(boolean mode) {
        if(webView != null) {
            WebView.setWebContentsDebuggingEnabled(mode);
            webView.setWebChromeClient(new LoggingWebChromeClient());
        }
    }

    private IWebSurface webSurface;

    /**
     * Draws the current WebView frame into a canvas locked from webSurface, posts it, and returns
     * webSurface's bitmap. It returns null once destroying has begun or when either object is
     * gone. When no canvas is available, nothing is drawn but GetBitmap is still returned.
     */
    private Bitmap CaptureTexture() {

        if (isDestroying.get() || webView == null || webSurface == null) {
            Log.e("Pelrivia","Java CaptureTexture. Return null because isDestroying.get() || webView == null || webSurface == null");
            return null;
        }

        Canvas canvas = webSurface.GetCanvas();

        if(canvas != null) {
            webView.draw(canvas);
            webSurface.UnlockAndPostCanvas(canvas);
        } else {
            Log.w("Pelrivia","Canvas is null!");
        }

        return webSurface.GetBitmap();
    }

    public void LoadData(String data, String url) {
        try {
        // url is the base for resolving relative links in data; failures go to the native Log
        // rather than propagating.
        webView.loadDataWithBaseURL(url, data, "text/html; charset=utf-8", "UTF-8", null);
        }
        catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void LoadUrl(String url) {
        try {
            webView.loadUrl(url);
        }
        catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void EvaluateJavascript(String javaScript) {
        // The result arrives later on the UI thread as a JSON-encoded string and is passed on
        // unchanged.
        webView.evaluateJavascript(javaScript,
                result -> {
                    OnEvaluateJavascriptResult(result);
                });
    }

    public void Touch(int x, int y) {

        try {
            // Set before the synthetic events so that shouldOverrideUrlLoading can tell that a
            // navigation came from this tap.
            isUnderClickProcessing = true;
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;

            if (webView != null) {
                // A down event followed by an up event at the same point and times form a single
                // tap in view coordinates.
                webView.onTouchEvent(
                        MotionEvent.obtain(
                                downTime,
                                eventTime,
                                MotionEvent.ACTION_DOWN,
                                x,
                                y,
                                0
                        )
                );
                webView.onTouchEvent(
                        MotionEvent.obtain(
                                downTime,
                                eventTime,
                                MotionEvent.ACTION_UP,
                                x,
                                y,
                                0
                        )
                );
            }
        }
        catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void SetVisible(boolean isVisible) {
        try {
            webView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            ViewParent parent = webView.getParent();

            // Attached to the window only when shown and not yet parented, so repeated calls add
            // the view once; hiding takes it off the window again.
            WindowManager windowManager =
                    (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
            if (isVisible && parent == null) {
                windowManager.addView(webView, layoutParams);
            } else if (!isVisible && parent != null) {
                windowManager.removeView(webView);
            }
        }
        catch (Exception ex)
        {
            Log(ex.toString());
        }
    }

    /**
     * Stores the new size and relays out the view; the window layout is updated only in
     * non-advanced mode and only while the view is attached, since updateViewLayout needs an
     * attached view.
     */
    public void Resize(int w, int h) {
        Log.d("Pelrivia", "Call Resize");
        width = w;
        height = h;


        Log.d("Pelrivia", "Change webview layout");
        layoutParams.width = w;
        layoutParams.height = h;
        webView.layout(0, 0, w, h);
        if (!isUseAdvancedCapturing && webView.getParent() != null) {
            ((WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(webView, layoutParams);
        }

        if(isUseAdvancedCapturing) {
            if (virtualDisplay != null) {
                Log.d("Pelrivia", "virtual display resize and set new surface");
                // The virtual display takes the new size, and webSurface's surface is attached to
                // it again.
                virtualDisplay.resize(width, height, DisplayMetrics.DENSITY_DEFAULT);

                // Assuming webSurface.GetSurface() returns the Surface of the SurfaceTexture
                virtualDisplay.setSurface(webSurface.GetSurface());
            }

            if (presentation != null) {
                // The presentation window is resized so that its content matches the new display
                // size.
                presentation.getWindow().setLayout(w, h);
            }
        }
    }

    /**
     * Lets native code drop a pending click so that the next navigation loads instead of being
     * reported.
     */
    public void ResetClickProcessing() {
        isUnderClickProcessing = false;
    }

    public boolean IsUnderClickProcessing() {return isUnderClickProcessing; }

    public WebView GetWebView() {
        return webView;
    }

    /**
     * Each non-empty name exposes a new messenger object under that name, which page scripts call
     * as name.postMessage(text); null or empty names are ignored.
     */
    public void AddScriptMessageHandler(String s) {
        if (s != null && !s.isEmpty()) {
            JavaScriptMessengerInterface messagesReceiverWebAppInterface =
                    new JavaScriptMessengerInterface();
            webView.addJavascriptInterface(messagesReceiverWebAppInterface, s);
        }
    }

    public void Destroy() {
        try {
            // Set first so that CaptureTexture and any callbacks already queued on the UI thread
            // return early.
            isDestroying.set(true);

            // Clear the native peer reference.
            this.peer = 0;

            // --- Dismiss UI components ---
            if (isUseAdvancedCapturing) {
                // The presentation is dismissed before the virtual display it is shown on is
                // released.
                presentation.dismiss();
                virtualDisplay.release();
            }

            webSurface = null;

            // --- Clean up WebView properly ---
            if (webView != null) {
                if (cpuMonitor != null) {
                    webView.removeJavascriptInterface("cpuMonitor");
                    cpuMonitor = null;
                }
                if (resourceMonitor != null) {
                    webView.removeJavascriptInterface("resourceMonitor");
                    resourceMonitor = null;
                }

                // removeViewImmediate detaches the view synchronously, so it is off the window
                // before destroy runs.
                if (!isUseAdvancedCapturing && webView.getParent() != null) {
                    ((WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(webView);
                }

                webView.destroy();
                webView = null;
            }

        } catch (Exception ex) {
            // Errors are logged and not rethrown.
            Log.e("PelriviaWebView", "Error during Destroy: " + ex.getMessage());
        }
    }

    public native void Log(String msg);
    public native void OnEvaluateJavascriptResult(String result);
    public native void OnHtmlLoaded();
    public native void OnHtmlLoadedTracked(int syncRequests, String pelriviaEnv);
    public native void OnCPUUsageTracked(int slowFrames, int totalBlockedMs, String pelriviaEnv);

    public native void OnClicked(String url);
    public native void OnCrashed();
    public native void OnReceivedError(int code, String message);
    public native void OnJavaScriptMessage(String message);

    private WebViewClient webViewClient;
    private WebView webView;
    private Activity mainActivity;
    private boolean isLoading = false;
    private boolean isAlreadyLoaded = false;
    /**
     * Package-private; Touch sets it, and shouldOverrideUrlLoading or ResetClickProcessing clears
     * it.
     */
    boolean isUnderClickProcessing = false;
    /**
     * Empty until the first page finishes; the touch listener reports it as the click URL.
     */
    private String lastUrl = "";
    /**
     * Held for native code; Destroy sets it to 0.
     */
    private long peer;

    private int width, height;

    WindowManager.LayoutParams layoutParams;

    /**
     * Bits tested against the constructor's mode argument.
     */
    private static final int BITMAP_CAPTURING = 1 << 0; // 0x00000001
    private static final int ADVANCED_CAPTURING = 1 << 1; // 0x00000002
    private static final int USE_RESOURCE_TRACKER = 1 << 2; // 0x00000004
    private static final int USE_CPU_TRACKER = 1 << 3; // 0x00000008
    private static final int USE_SOFTWARE_LAYER = 1 << 4; // 0x00000010

    private ResourceMonitorInterface resourceMonitor = null;
    private CPUMonitorInterface cpuMonitor = null;

    private final AtomicBoolean isDestroying = new AtomicBoolean(false);
    private boolean isCapturingBitmap = false;
    private boolean isUseAdvancedCapturing = false;
    private VirtualDisplay virtualDisplay;
    private PelriviaPresentation presentation;
    private Context displayContext;
    /**
     * Shared by all instances and only ever increased.
     */
    private static int displayID = 0;

    private class JavaScriptMessengerInterface {
        JavaScriptMessengerInterface() {
        }

        @JavascriptInterface
        public void postMessage(String rawMessage) {
            // JavascriptInterface methods run on a WebView background thread, so delivery moves to
            // the UI thread, where the destroy state is checked.
            mainActivity.runOnUiThread(() -> {
                if (PelriviaWebView.this.isDestroying.get() || PelriviaWebView.this.webView == null) return;
                PelriviaWebView.this.OnJavaScriptMessage(rawMessage);
            });
        }
    }

    private class ResourceMonitorInterface {
        /**
         * Persists between events, so an env value sent once is reused by later events that leave
         * it out.
         */
        private String storedPelriviaEnv = null;

        @JavascriptInterface
        public void onResourceEvent(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);

                // Store or update pelrivia_env from the current event.
                if (data.has("pelriviaEnv")) {
                    storedPelriviaEnv = data.getString("pelriviaEnv");
                }

                if (data.has("jsLibraries")) {
                    JSONArray jsLibraries = data.getJSONArray("jsLibraries");

                    // Each size is rounded before it is added: sizes 1.4 and 2.6 give 1 + 3 = 4.
                    // An entry without a size throws JSONException and the whole event is dropped.
                    double totalSize = 0;
                    for (int i = 0; i < jsLibraries.length(); i++) {
                        JSONObject lib = jsLibraries.getJSONObject(i);
                        double size = lib.getDouble("size");
                        totalSize += Math.round(size);
                    }

                    final double finalSize = totalSize;
                    // The narrowing cast truncates, and totals beyond the int range saturate at
                    // Integer.MAX_VALUE.
                    final int finalSizeInt = (int) finalSize;

                    // Pass stored pelrivia_env along with totalSize.
                    final String envName = (storedPelriviaEnv != null) ? storedPelriviaEnv : "";

                    mainActivity.runOnUiThread(() -> {
                        // Skip if the view is being destroyed or already gone.
                        if (PelriviaWebView.this.isDestroying.get() ||
                                PelriviaWebView.this.webView == null) return;
                        OnHtmlLoadedTracked(finalSizeInt, envName);
                    });
                } else {
                    Log.e("ResourceMonitor", "No jsLibraries data found!");
                }
            } catch (JSONException e) {
                Log.e("ResourceMonitor", "Error parsing resource data: " + e.getMessage());
            }
        }
    }

    private class CPUMonitorInterface {
        private String storedPelriviaEnv = null;

        @JavascriptInterface
        public void onResourceEvent(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);

                if (data.has("pelriviaEnv")) {
                    storedPelriviaEnv = data.getString("pelriviaEnv");
                }

                // Make sure this is a CPU metrics event
                String eventType = data.optString("type");
                // Events of any other type only update the stored env.
                if ("cpuMetrics".equals(eventType)) {
                    String metricType = data.optString("metricType");
                    int slowFrames = data.optInt("slowFrames");
                    // optDouble gives NaN when the key is missing, and the cast below turns NaN
                    // into 0; a missing slowFrames likewise becomes 0 through optInt.
                    double totalBlockedMs = data.optDouble("totalBlockedMs");
                    double totalFrameDurationMs = data.optDouble("totalFrameDurationMs");
                    // Truncates toward zero, so 12.9 ms is reported as 12.
                    int totalBlockedMsInt = (int) totalBlockedMs;
                    // Use stored pelrivia_env if available; if missing pass empty string
                    final String envName = (storedPelriviaEnv != null) ? storedPelriviaEnv : "";
                    mainActivity.runOnUiThread(() -> {
                        if (PelriviaWebView.this.isDestroying.get() ||
                                PelriviaWebView.this.webView == null) return;
                        OnCPUUsageTracked(slowFrames, totalBlockedMsInt, envName);
                    });
                }
            } catch (JSONException e) {
                Log.e("CPUMonitor", "Error parsing resource data: " + e.getMessage());
            }
        }
    }

    public class LoggingWebChromeClient extends WebChromeClient {

        private static final String TAG = "OMID";

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            try {
                Log.d(TAG, "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
                super.onConsoleMessage(message, lineNumber, sourceID);
            } catch (Throwable e) {
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks the message as handled; only the message text is logged here,
            // without source or line.
            Log.d(TAG, "invoked: onConsoleMessage() - " + consoleMessage.message());
            return true;
        }
    }

    /**
     * A Presentation that hosts the WebView on the virtual display; its start and display-change
     * hooks do nothing.
     */
    private class PelriviaPresentation extends Presentation {
        public PelriviaPresentation(Context outerContext, Display display) {
            super(outerContext, display);
        }

        @Override
        protected void onStart() {
        }

        @Override
        public void onDisplayChanged() {

        }
    }
}
