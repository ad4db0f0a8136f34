// Stand-in for the short-drama SDK (not rebuilt): start-up, the widget factory and the user service.
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.model.DJXUser;
import com.bytedance.sdk.djx.utils.UIUtil;

import java.util.HashMap;
import java.util.Map;

public final class DJXSdk {

    private static final String TAG = "DJXSdk";
    static final int ERROR_NOT_INITIALIZED = 1;
    static final int ERROR_NOT_STARTED = 2;
    static final int ERROR_LOGIN_PARAMS = 3;
    /** What a login query must carry, each non-empty. */
    private static final String[] LOGIN_KEYS = {"ouid", "timestamp", "nonce", "sign"};

    private static volatile Context appContext;
    private static volatile boolean startSuccess;
    private static final DJXWidgetFactory FACTORY = new DJXWidgetFactory();
    private static final IDJXService SERVICE = new UserService();

    public interface StartListener {
        void onStartComplete(boolean ok, String msg, DJXError error);
    }

    private DJXSdk() {}

    public static void init(Context context, String settingFile, DJXSdkConfig config) {
        appContext = context.getApplicationContext();
        UIUtil.init(appContext);
        Log.i(TAG, "init settings=" + settingFile + " debug=" + config.debug);
    }

    /** Answers on the main thread: fails before init, succeeds otherwise. */
    public static void start(StartListener listener) {
        main().post(() -> {
            if (appContext == null) {
                listener.onStartComplete(false, "init not called",
                        new DJXError(ERROR_NOT_INITIALIZED, "init not called"));
                return;
            }
            startSuccess = true;
            listener.onStartComplete(true, null, null);
        });
    }

    public static boolean isStartSuccess() {
        return startSuccess;
    }

    /** Null until start succeeds. */
    public static DJXWidgetFactory factory() {
        return startSuccess ? FACTORY : null;
    }

    public static IDJXService service() {
        return SERVICE;
    }

    /** The application context init was given (null before init). */
    public static Context getContext() {
        return appContext;
    }

    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** Signs the user in from the query the app builds; the signature is not checked here. */
    private static final class UserService implements IDJXService {

        private volatile DJXUser user;

        @Override
        public void login(String query, IDJXCallback<DJXUser> callback) {
            Map<String, String> values = new HashMap<>();
            for (String pair : query.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(pair.substring(0, at), pair.substring(at + 1));
                }
            }
            main().post(() -> {
                if (!startSuccess) {
                    callback.onError(new DJXError(ERROR_NOT_STARTED, "not started"));
                    return;
                }
                for (String key : LOGIN_KEYS) {
                    if (values.getOrDefault(key, "").isEmpty()) {
                        callback.onError(new DJXError(ERROR_LOGIN_PARAMS, "missing " + key));
                        return;
                    }
                }
                user = new DJXUser(values.get("ouid"));
                Log.i(TAG, "login ouid=" + user.ouid);
                callback.onSuccess(user, new DJXOthers());
            });
        }

        /** Answers with the user who was signed in (null when none was). */
        @Override
        public void logout(IDJXCallback<DJXUser> callback) {
            main().post(() -> {
                DJXUser was = user;
                user = null;
                Log.i(TAG, "logout");
                callback.onSuccess(was, new DJXOthers());
            });
        }
    }
}
