// Plays the Unity engine's part for the game's scripts (the engine can't be had): it launches the manifest's
// launcher activity, opens the activities that the program starts and closes those that finish, as Android
// would, then runs calls in the forms Unity gives C# (AndroidJavaClass, AndroidJavaObject,
// AndroidJavaProxy), one a line, on the main thread, and lets the looper and background work run after each.
//
//   [name =] CallStatic <class> <method> [arg ...]     AndroidJavaClass(class).CallStatic(method, args)
//   [name =] GetStatic <class> <field>                 AndroidJavaClass(class).GetStatic(field)
//   [name =] new <class> [arg ...]                     new AndroidJavaObject(class, args)
//   [name =] Call $name <method> [arg ...]             obj.Call(method, args)
//   [name =] Get $name <field>                         obj.Get(field)
//   name = proxy <interface>                           an AndroidJavaProxy that prints each callback
//   wait <ms>                                          lets that much time pass
// The activity on top is `CallStatic unity.Scripts top`; `CallStatic unity.Scripts tap "text"` taps the shown view
// with that text (a Compose node's text, content description or test tag), as a finger would. As Android would, it
// gives a shown SurfaceView its surface, MediaPlayer plays MP4 files for their duration, and another app's activity
// (the store, a browser) pauses the one on top, whose user comes straight back.
// Arguments: "text", 12 (int), 12L (long), 1.5f (float), 1.5 (double), true, false, null, $name.
// As through JNI, members need not be public.
package unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import kotlin.jvm.functions.Function0;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class Scripts {
    /**
     * A settle ends once nothing has reached the looper for QUIET_MS. MAX_SETTLE_MS caps it,
     * unless a wait asks for longer.
     */
    private static final long QUIET_MS = 300, MAX_SETTLE_MS = 15000;

    /**
     * The bottom entry is the launcher activity and the last entry is on top. It is static because
     * settle and tap use it.
     */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * These are this runner's `name =` results. Assigning a name again replaces its value.
     */
    private final Map<String, Object> names = new HashMap<>();

    /**
     * Starts the activity that the manifest's launcher entry names, as Android would, with the native plug-in
     * that drives the web view loaded as its host loads it.
     */
    public static Activity launch() throws ClassNotFoundException {
        System.loadLibrary("pelrivia");
        ShadowMediaPlayer.setMediaInfoProvider(Scripts::mediaInfo);
        Context app = RuntimeEnvironment.getApplication();
        // A device has its ANDROID_ID from its first start.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if the manifest names no launcher activity.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // Resets what an earlier launch left, so a stale controller is neither resumed nor shown.
        activities.clear();
        left = null;
        activities.add(Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup());
        System.out.println("started " + launcher.activityInfo.name);
        settle(QUIET_MS);
        return top();
    }

    /** The activity on top. */
    public static Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /**
     * Taps the shown view of the top activity whose text is the given one, as a finger does (a press and a release at
     * its middle, through the window's views); answers whether one was found.
     */
    public static boolean tap(String text) {
        View root = top().getWindow().getDecorView();
        View view = find(root, text);
        if (view == null) return tapNode(root, root, text);
        // Not laid out yet: a touch would land at the wrong place, so the view is clicked
        // directly.
        if (view.getWidth() == 0 || view.getHeight() == 0) return view.performClick();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle in window coordinates: a view at (100,200) of size 50x20 is tapped at
        // (125,210).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one down time, so the pair reads as a single tap.
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
            // Dispatched from the decor view, so parents can intercept the touch as they would a
            // real one.
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        // settle(0) makes one pass; run then settles QUIET_MS after the call returns.
        settle(0);
        return true;
    }

    /** Taps the last (topmost) shown Compose node with that text, content description or test tag. */
    private static boolean tapNode(View root, View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Last child first, because later children draw on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) if (tapNode(root, group.getChildAt(i), text)) return true;
        }
        if (!(view instanceof RootForTest)) return false;
        SemanticsNode found = null;
        // Unmerged nodes, so a text inside a clickable parent is a node of its own.
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(((RootForTest) view).getSemanticsOwner(), false, true)) {
            SemanticsConfiguration config = node.getConfig();
            List<Object> labels = new ArrayList<>();
            labels.add(SemanticsConfigurationKt.getOrNull(config, SemanticsProperties.INSTANCE.getTestTag()));
            for (SemanticsPropertyKey<? extends List<?>> key : Arrays.asList(SemanticsProperties.INSTANCE.getText(), SemanticsProperties.INSTANCE.getContentDescription())) {
                List<?> values = SemanticsConfigurationKt.getOrNull(config, key);
                // toString of a text value gives its plain text.
                if (values != null) for (Object value : values) labels.add(value.toString());
            }
            // No break, so the last matching node in list order wins.
            if (labels.contains(text)) found = node;
        }
        if (found == null) return false;
        androidx.compose.ui.geometry.Rect bounds = found.getBoundsInWindow();
        if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
            // Not laid out (yet): clicked as a View of no size is.
            AccessibilityAction<Function0<Boolean>> click = SemanticsConfigurationKt.getOrNull(found.getConfig(), SemanticsActions.INSTANCE.getOnClick());
            if (click == null || click.getAction() == null) return false;
            // The Boolean the click action returns is ignored.
            click.getAction().invoke();
            settle(0);
            return true;
        }
        float x = (bounds.getLeft() + bounds.getRight()) / 2f, y = (bounds.getTop() + bounds.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        settle(0);
        return true;
    }

    /** A media file's duration for MediaPlayer, read from its MP4 movie header; no MP4 file: no media. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            // Any failure here, such as a source that is not a file path, no MP4 header or no such
            // field, answers null: no media.
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            try (InputStream in = new FileInputStream((String) path.get(source))) {
                return new ShadowMediaPlayer.MediaInfo((int) new DefaultExtractorsFactory().readDurationMs(in), 0);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Weak keys: each callback is told about its surface once, and the entry goes once the
     * callback is collected.
     */
    private static final Set<SurfaceHolder.Callback> surfacesGiven = Collections.newSetFromMap(new WeakHashMap<>());

    /** Android's part: a shown SurfaceView's surface is created, and its callbacks told. */
    private static void giveSurfaces(View view) {
        // A hidden SurfaceView, and any view under a hidden one, gets its surface only once shown.
        if (!view.isShown()) return;
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // Iterates over a copy, because a callback may add or remove callbacks while it is
            // told.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (surfacesGiven.add(callback)) {
                    callback.surfaceCreated(holder);
                    // Reports the size at that moment; later size changes are not reported.
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) giveSurfaces(group.getChildAt(i));
        }
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        // contentEquals compares characters only, so a styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity that another app's activity covers; its user comes straight back. */
    private static ActivityController<? extends Activity> left;

    /**
     * Android's part: opens the activities that the program starts and closes those that finish; another app's
     * activity pauses the one on top until the next step.
     */
    private static boolean manageActivities() {
        // Bringing back a paused activity counts as a change, so settle keeps running.
        boolean changed = left != null;
        if (left != null) left.resume();
        left = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            changed = true;
            ComponentName component = intent.getComponent();
            Class<? extends Activity> activity;
            try {
                activity = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (NullPointerException | ClassNotFoundException e) {
                System.out.println("startActivity: " + intent);
                // Only the first outside start pauses the top activity, so it is never paused
                // twice.
                if (left == null) (left = activities.get(activities.size() - 1)).pause();
                continue;
            }
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            // The activity below was already paused as left; a real activity now covers it
            // instead.
            if (below == left) left = null;
            else below.pause();
            activities.add(Robolectric.buildActivity(activity, intent).setup());
            // The order is pause below, set up the new activity, then stop below, so the new one
            // resumes before the old one stops.
            below.stop();
            System.out.println("started " + activity.getName());
        }
        // i > 0: the bottom activity is never removed, even when it is finishing.
        for (int i = activities.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> finishing = activities.get(i);
            if (!finishing.get().isFinishing()) continue;
            changed = true;
            activities.remove(i);
            // After removal, i == size only if the finishing activity was on top. Only then does
            // the one below come back; a covered one is already stopped.
            if (i == activities.size()) {
                if (finishing != left) finishing.pause();
                // Restarted and resumed before the finishing activity stops.
                activities.get(i - 1).restart().resume();
                finishing.stop();
            }
            if (finishing == left) left = null;
            finishing.destroy();
            // get() still answers after destroy.
            System.out.println("finished " + finishing.get().getClass().getName());
        }
        return changed;
    }

    /** Runs every line of the input, printing what each returns. */
    public void runAll(BufferedReader input) throws IOException {
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                System.out.println("=> " + show(run(line)));
            } catch (Throwable e) {
                // Reflection wraps what the call threw; the cause is printed instead.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("!! " + cause);
            }
        }
    }

    /** Runs one line and lets the looper and background work run; answers what the call returned. */
    public Object run(String line) throws Exception {
        List<String> words = split(line);
        String name = null;
        // More than two words, so "x =" alone is not an assignment.
        if (words.size() > 2 && words.get(1).equals("=")) {
            name = words.get(0);
            words = words.subList(2, words.size());
        }
        Object result = call(words);
        // A null result is stored too. A failed call throws before this line, so it stores
        // nothing.
        if (name != null) names.put(name, result);
        // wait already spent its own time.
        if (!words.get(0).equals("wait")) settle(QUIET_MS);
        return result;
    }

    private Object call(List<String> w) throws Exception {
        List<Object> args = new ArrayList<>();
        switch (w.get(0)) {
            case "CallStatic":
                for (String a : w.subList(3, w.size())) args.add(value(a));
                return invoke(Class.forName(w.get(1)), null, w.get(2), args);
            case "GetStatic":
                // getField finds only public fields, from the class or its supertypes.
                return Class.forName(w.get(1)).getField(w.get(2)).get(null);
            case "new":
                for (String a : w.subList(2, w.size())) args.add(value(a));
                Class<?> type = Class.forName(w.get(1));
                Constructor<?> constructor = (Constructor<?>) pick(Arrays.asList(type.getDeclaredConstructors()), args);
                constructor.setAccessible(true);
                // convert widens numeric arguments to the parameter types, e.g. 12 becomes 12L for
                // a long parameter.
                return constructor.newInstance(convert(constructor, args));
            case "Call":
                for (String a : w.subList(3, w.size())) args.add(value(a));
                Object target = value(w.get(1));
                // Methods are looked up from the target's runtime class. A null target throws.
                return invoke(target.getClass(), target, w.get(2), args);
            case "Get":
                Object owner = value(w.get(1));
                // The nearest class's field wins over a superclass field of the same name.
                for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (!field.getName().equals(w.get(2)) || Modifier.isStatic(field.getModifiers())) continue;
                        field.setAccessible(true);
                        return field.get(owner);
                    }
                }
                throw new NoSuchFieldException(w.get(2));
            case "proxy":
                return proxy(Class.forName(w.get(1)));
            case "wait":
                settle(Long.parseLong(w.get(1)));
                return null;
            default:
                throw new IllegalArgumentException("unknown call: " + w.get(0));
        }
    }

    private static Object invoke(Class<?> type, Object target, String method, List<Object> args) throws Exception {
        List<Executable> found = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Static methods for CallStatic, instance methods for Call. Only superclasses are
                // walked, not interfaces.
                if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) == (target == null)) found.add(m);
            }
        }
        // For an override with equal parameter types, the superclass method found later is kept.
        // Invoking it still runs the override.
        Method chosen = (Method) pick(found, args);
        chosen.setAccessible(true);
        return chosen.invoke(target, convert(chosen, args));
    }

    /** The most specific of the methods or constructors that take these arguments. */
    private static Executable pick(List<? extends Executable> candidates, List<Object> args) throws NoSuchMethodException {
        Executable best = null;
        for (Executable e : candidates) {
            if (!fits(e.getParameterTypes(), args)) continue;
            // e replaces best when each of its parameter types, boxed, is assignable to best's.
            // Primitive widening doesn't count here.
            if (best == null || fits(e.getParameterTypes(), best.getParameterTypes())) best = e;
        }
        if (best == null) {
            // Varargs: the trailing arguments go into the array that the last parameter takes.
            for (Executable e : candidates) {
                int fixed = e.getParameterCount() - 1;
                if (!e.isVarArgs() || args.size() < fixed) continue;
                Class<?> component = e.getParameterTypes()[fixed].getComponentType();
                // No trailing arguments give an empty array.
                Object array = Array.newInstance(component, args.size() - fixed);
                List<Object> packed = new ArrayList<>(args.subList(0, fixed));
                packed.add(array);
                boolean fit = fits(Arrays.copyOf(e.getParameterTypes(), fixed), packed.subList(0, fixed));
                for (int i = fixed; fit && i < args.size(); i++) {
                    // A primitive component or a null argument never fits, since isInstance
                    // answers false for both.
                    fit = component.isInstance(args.get(i));
                    if (fit) Array.set(array, i - fixed, args.get(i));
                }
                if (fit) {
                    // The caller's list is changed in place, so the convert that follows sees the
                    // packed array.
                    args.clear();
                    args.addAll(packed);
                    return e;
                }
            }
            throw new NoSuchMethodException("nothing takes " + args);
        }
        return best;
    }

    private static boolean fits(Class<?>[] params, Class<?>[] others) {
        for (int i = 0; i < params.length; i++) if (!box(others[i]).isAssignableFrom(box(params[i])) && !others[i].isAssignableFrom(params[i])) return false;
        return true;
    }

    private static boolean fits(Class<?>[] params, List<Object> args) {
        // Counts must match exactly; varargs are tried only after this fails.
        if (params.length != args.size()) return false;
        for (int i = 0; i < params.length; i++) if (!fits(params[i], args.get(i))) return false;
        return true;
    }

    private static boolean fits(Class<?> param, Object arg) {
        if (arg == null) return !param.isPrimitive();
        if (box(param).isInstance(arg)) return true;
        // Widening as in Java: int to long, float or double; long to float or double; float to
        // double. A Long or Double parameter needs 12L or 1.5.
        if (arg instanceof Integer) return param == long.class || param == float.class || param == double.class;
        if (arg instanceof Long) return param == float.class || param == double.class;
        return arg instanceof Float && param == double.class;
    }

    private static Object[] convert(Executable e, List<Object> args) {
        Object[] out = args.toArray();
        Class<?>[] params = e.getParameterTypes();
        for (int i = 0; i < out.length; i++) {
            // Only numbers not already of the boxed parameter type are converted; everything else
            // passes as is.
            if (!(out[i] instanceof Number) || box(params[i]).isInstance(out[i])) continue;
            Number n = (Number) out[i];
            out[i] = params[i] == long.class ? (Object) n.longValue() : params[i] == float.class ? (Object) n.floatValue() : n.doubleValue();
        }
        return out;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        // Reads the default element of a one-element array: int gives Integer.
        return Array.get(Array.newInstance(c, 1), 0).getClass();
    }

    private Object value(String word) {
        if (word.startsWith("\"")) return word.substring(1);
        if (word.startsWith("$")) {
            // containsKey, so a name bound to null reads as null, while an unknown name fails.
            if (!names.containsKey(word.substring(1))) throw new IllegalArgumentException("no such name: " + word);
            return names.get(word.substring(1));
        }
        switch (word) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
        }
        // Checked in this order: "12L" is a long, "1.5f" a float, "1.5" a double. Anything else
        // must parse as an int, or the line fails.
        if (word.endsWith("L")) return Long.parseLong(word.substring(0, word.length() - 1));
        if (word.endsWith("f")) return Float.parseFloat(word);
        if (word.contains(".")) return Double.parseDouble(word);
        return Integer.parseInt(word);
    }

    /** Words split at white space; a quoted word keeps its leading quote to tell it from a name or number. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            StringBuilder word = new StringBuilder();
            if (c == '"') {
                word.append('"');
                // An unterminated quote runs to the end of the line.
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    char d = line.charAt(i);
                    // \n and \t are newline and tab; any other escaped character stands for
                    // itself, so \" is a quote and \\ a backslash.
                    if (d == '\\' && i + 1 < line.length()) {
                        d = line.charAt(++i);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
                    }
                    word.append(d);
                }
                // Steps past the closing quote.
                i++;
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) word.append(line.charAt(i++));
            }
            words.add(word.toString());
        }
        return words;
    }

    /** The first argument of the latest call that a proxy answered (GetStatic unity.Scripts received). */
    public static volatile Object received;

    private static Object proxy(Class<?> listener) {
        return Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, (self, method, args) -> {
            switch (method.getName()) {
                // Object's own methods are answered here and not printed.
                case "toString": return "proxy " + listener.getName();
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
            }
            // show's outer brackets are stripped, so the arguments [1, x] print as Listener.onX(1,
            // x).
            System.out.println(listener.getSimpleName() + "." + method.getName() + "(" + (args == null ? "" : show(args).replaceAll("^\\[|\\]$", "")) + ")");
            // Only the first argument is kept; a callback without arguments leaves the previous
            // value.
            if (args != null) received = args[0];
            Class<?> r = method.getReturnType();
            // A primitive return gets its zero or false, since null would fail unboxing. Objects
            // and void get null.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    static String show(Object value) {
        if (value != null && value.getClass().isArray()) {
            // Primitive arrays are copied to Object[] so deepToString prints their elements:
            // int[]{1,2} prints "[1, 2]".
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) items[i] = Array.get(value, i);
            return Arrays.deepToString(items);
        }
        return String.valueOf(value);
    }

    /** Runs the main looper in step with real time until nothing has reached it for quietMs. */
    public static void settle(long quietMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis(), last = start, active = start;
        while (true) {
            long now = System.currentTimeMillis();
            // Checked before idling, so work queued since the last pass counts as activity.
            if (!looper.isIdle()) active = now;
            // Advances the looper clock by the real time since the last pass, so delayed posts
            // fall due in step with real time.
            looper.idleFor(Duration.ofMillis(now - last));
            // Runs on every pass, so a SurfaceView shown later still gets its surface.
            if (!activities.isEmpty()) giveSurfaces(top().getWindow().getDecorView());
            if (manageActivities()) active = now;
            last = now;
            // Ends after quietMs without work, or after max(quietMs, 15000) in all. A wait of
            // 20000 runs 20 s; a looper that never idles stops after 15 s; quietMs 0 makes a
            // single pass.
            if (now - active >= quietMs || now - start >= Math.max(quietMs, MAX_SETTLE_MS)) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
