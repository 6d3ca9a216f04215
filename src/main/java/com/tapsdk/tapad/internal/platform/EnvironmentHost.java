/*
 * Collects device and app facts into a JSON snapshot. prefetch queues reads of the WebView user
 * agent and the Android id on one daemon worker and caches them in volatile fields. buildSnapshot
 * uses those caches and falls back to the http.agent property or a direct Android id read. The
 * privacy listener registered in the constructor clears the cached id when collection is
 * withdrawn. shutdown stops the worker and makes later prefetch calls return false.
 */
package com.tapsdk.tapad.internal.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.runtime.PrivacyConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device and app facts the guest asks for. prefetch() reads the slow ones (user agent,
 * Android id) on a worker; buildSnapshot() answers at once. An identifier is in the snapshot only
 * while PrivacyConfig allows collection and the media's TapAdCustomController (if it set one)
 * allows it, asked on every snapshot; cached identifiers are dropped when PrivacyConfig forbids
 * collection.
 */
public final class EnvironmentHost {
    private final Context context;
    /**
     * A single thread runs the prefetch jobs one after another, and its daemon status keeps it
     * from holding the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tapad-env");
        thread.setDaemon(true);
        return thread;
    });
    public volatile boolean released;
    public final Runnable privacyListener = this::onPrivacyChanged;
    private volatile String userAgent;
    private volatile String androidId;

    public EnvironmentHost(Context context) {
        this.context = context.getApplicationContext();
        PrivacyConfig.listeners.addIfAbsent(privacyListener);
    }

    public boolean prefetch(JSONObject payload) {
        if (released) {
            return false;
        }
        try {
            worker.execute(() -> {
                // Each value is read only while it is still missing, so repeated prefetches do not
                // repeat a completed read.
                if (userAgent == null) {
                    userAgent = readUserAgent();
                }
                // The privacy check runs when the task runs on the worker, not when it is queued,
                // so the setting at read time decides.
                if (androidId == null && PrivacyConfig.isCollectionAllowed()) {
                    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            });
            return true;
        } catch (RuntimeException rejected) {
            // A worker that has been shut down rejects the task with a RuntimeException, which
            // gives false, as a released host does.
            return false;
        }
    }

    public JSONObject buildSnapshot(JSONObject payload) throws JSONException {
        JSONObject snapshot = new JSONObject();
        snapshot.put("platform", "android");
        snapshot.put("os_version", Build.VERSION.RELEASE);
        snapshot.put("sdk_int", Build.VERSION.SDK_INT);
        snapshot.put("manufacturer", Build.MANUFACTURER);
        snapshot.put("brand", Build.BRAND);
        snapshot.put("model", Build.MODEL);
        snapshot.put("locale", Locale.getDefault().toLanguageTag());
        snapshot.put("timezone", TimeZone.getDefault().getID());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        snapshot.put("screen_width", metrics.widthPixels);
        snapshot.put("screen_height", metrics.heightPixels);
        snapshot.put("density", metrics.density);
        snapshot.put("package_name", context.getPackageName());
        try {
            // A missing package entry or any other failure just leaves both version fields out.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            snapshot.put("app_version_name", info.versionName);
            // getLongVersionCode exists from Android 9 on; earlier versions use the int
            // versionCode field.
            snapshot.put("app_version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception ignored) {
        }
        String agent = userAgent;
        // Without a prefetched agent, the http.agent system property is used, or an empty string
        // when it is unset.
        snapshot.put("user_agent", agent != null ? agent : System.getProperty("http.agent", ""));
        // When collection is not allowed the snapshot ends here, with no android_id and no
        // carrier.
        if (!PrivacyConfig.isCollectionAllowed()) {
            return snapshot;
        }
        TapAdCustomController controller = TapAdSdk.getCustomController();
        // A null controller, meaning the media set none, counts as permission; the same rule
        // applies to phone state below.
        if (controller == null || controller.isCanUseAndroidId()) {
            String id = androidId;
            if (id == null) {
                // Without a cached id, the id is read directly but not stored, so nothing needs
                // clearing for it when privacy changes.
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (id != null) {
                snapshot.put("android_id", id);
            }
        }
        if (controller == null || controller.isCanUsePhoneState()) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                snapshot.put("carrier", telephony.getNetworkOperatorName());
            }
        }
        return snapshot;
    }

    public void shutdown() {
        released = true;
        // shutdownNow interrupts a running read and drops queued ones, while released makes later
        // prefetch calls return false before they reach the executor.
        worker.shutdownNow();
    }

    private void onPrivacyChanged() {
        if (!PrivacyConfig.isCollectionAllowed()) {
            androidId = null;
        }
    }

    private String readUserAgent() {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable ignored) {
            return System.getProperty("http.agent", "");
        }
    }
}
