package com.privalix.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppComponentFactory;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.getcapacitor.MessageHandler;
import com.privalix.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the web page, the user and the system around the app under Robolectric: starts MainActivity,
 * sends plugin calls through Capacitor's JavaScript interface as the page does, reads what the bridge
 * sends back, starts each activity that the app starts, answers the photo picker, and takes user steps.
 */
public final class AppDriver {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static final long STEP_MS = 10;

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final PrintStream out;
    private int scriptsRead;
    private int nextCallbackId = 1;
    private Activity pickerOwner;
    private ShadowActivity.IntentForResult picker;

    /** @param out where each call and each message to the page is printed, or null */
    public AppDriver(PrintStream out) {
        this.out = out;
        RecordingWebViewShadow.SCRIPTS.clear();
    }

    public AppDriver start() {
        startProviders();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return this;
    }

    /**
     * Creates the content providers that the manifest declares through the app's component factory, as the
     * system does when the app's process starts.
     */
    private static void startProviders() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            PackageInfo app = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            AppComponentFactory factory = (AppComponentFactory) Class.forName(app.applicationInfo.appComponentFactory)
                    .getDeclaredConstructor().newInstance();
            for (ProviderInfo provider : app.providers) {
                factory.instantiateProvider(context.getClassLoader(), provider.name).attachInfo(context, provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public MainActivity main() {
        return (MainActivity) activities.peekLast().get();
    }

    public Activity top() {
        return activities.peek().get();
    }

    /** Sends a plugin call as the page does and returns its callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject();
        try {
            message.put("callbackId", callbackId)
                    .put("pluginId", pluginId)
                    .put("methodName", methodName)
                    .put("options", options != null ? options : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (out != null) {
            out.println("-> " + message);
        }
        MessageHandler handler =
                (MessageHandler) shadowOf(main().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** A plugin call that waits up to ten seconds for its reply (null when none came). */
    public JSONObject call(String pluginId, String methodName, String optionsJson) {
        try {
            return awaitReply(post(pluginId, methodName, new JSONObject(optionsJson)), 10_000);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject awaitReply(String callbackId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = 0;
        while (true) {
            List<JSONObject> all = messages();
            for (; seen < all.size(); seen++) {
                if (callbackId.equals(all.get(seen).optString("callbackId"))) {
                    return all.get(seen);
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            step(STEP_MS);
        }
    }

    /** The last message for an event that a listener added with {@code addListener} receives, or null. */
    public JSONObject lastEvent(String listenerCallbackId) {
        JSONObject last = null;
        for (JSONObject message : messages()) {
            if (listenerCallbackId.equals(message.optString("callbackId"))) {
                last = message;
            }
        }
        return last;
    }

    /** Every message that the bridge has sent to the page so far, in order. */
    public List<JSONObject> messages() {
        List<String> scripts = RecordingWebViewShadow.SCRIPTS;
        for (; scriptsRead < scripts.size(); scriptsRead++) {
            String script = scripts.get(scriptsRead);
            int at = script.indexOf(FROM_NATIVE);
            if (at < 0) {
                continue;
            }
            try {
                JSONObject message = new JSONObject(script.substring(at + FROM_NATIVE.length(), script.lastIndexOf(')')));
                messages.add(message);
                if (out != null) {
                    out.println("<- " + message);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("unreadable message: " + script, e);
            }
        }
        return messages;
    }

    /** Lets the main looper's clock and the app's background threads run for about this long. */
    public void waitFor(long ms) {
        for (long left = ms; left > 0; left -= STEP_MS) {
            step(Math.min(STEP_MS, left));
        }
    }

    public void settle() {
        waitFor(300);
    }

    private void step(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        followActivities();
        messages();
    }

    /** Starts what the app started, as the system would, and drops what finished. */
    private void followActivities() {
        while (activities.size() > 1 && top().isFinishing()) {
            activities.pop().pause().stop().destroy();
        }
        Activity top = top();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (isPicker(intent)) {
                picker = started;
                pickerOwner = top;
                print("photo picker open");
            } else if (intent.getComponent() != null) {
                Class<? extends Activity> type = activityClass(intent.getComponent().getClassName());
                print("start " + type.getName());
                activities.push(Robolectric.buildActivity(type, intent).setup());
                top = top();
            } else {
                print("system intent not handled: " + intent);
            }
        }
    }

    private static boolean isPicker(Intent intent) {
        String action = intent.getAction();
        return MediaStore.ACTION_PICK_IMAGES.equals(action)
                || Intent.ACTION_OPEN_DOCUMENT.equals(action)
                || Intent.ACTION_GET_CONTENT.equals(action)
                || Intent.ACTION_PICK.equals(action);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the open photo picker with this image, as the system's picker would; null closes it. */
    public void pick(File image) {
        if (picker == null) {
            throw new IllegalStateException("no photo picker is open");
        }
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        if (image != null) {
            Uri uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/"
                    + Math.abs(image.getAbsolutePath().hashCode()));
            shadowOf(pickerOwner.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(image);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            data = new Intent().setData(uri);
            result = Activity.RESULT_OK;
        }
        shadowOf(pickerOwner).receiveResult(picker.intent, result, data);
        picker = null;
        settle();
    }

    /** Clicks the view that shows this text (or has it as content description), the dialog's first. */
    public void tap(String text) {
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) {
            view = find(top().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new IllegalStateException("nothing shows \"" + text + "\"");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the index-th text field on screen (0 is the first). */
    public void type(int index, String text) {
        List<EditText> fields = new ArrayList<>();
        collectFields(top().getWindow().getDecorView(), fields);
        EditText field = fields.get(index);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText && view.isShown()) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectFields(group.getChildAt(i), fields);
            }
        }
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (top() instanceof ComponentActivity) {
            ((ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** Recreates the top activity, as after a restart of the app's screen. */
    public void recreate() {
        ActivityController<? extends Activity> controller = activities.pop();
        activities.push(controller.recreate());
        settle();
    }

    /** Saves a PNG of the screen: the top activity's window, with a showing dialog drawn over it. */
    public void screenshot(File file) {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f,
                    (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        print("screenshot " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The page's privacy agreement, as it stores it in Capacitor's storage. */
    public static void agreePrivacy() {
        RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .edit().putString("beadflow_privacy_agreed_v1", "true").commit();
    }

    /** Sets a static field, for tests that start as a new process would (static state lives on in the sandbox). */
    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Writes a string into the app's SharedPreferences, as the page's storage plugin does. */
    public void pref(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private void print(String line) {
        if (out != null) {
            out.println("== " + line);
        }
    }
}
