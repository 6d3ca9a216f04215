package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The ad runtime, one per process: one worker queue on which the core module is loaded and
 * called, the registries of surfaces and of ad instances, and the host API the guest calls.
 * {@link #init(Context)} starts it; until the core module is up, work for it waits in a queue.
 */
public final class DirichletRuntime {
    public static final String CORE = "core";

    private static DirichletRuntime sInstance;
    private static final Map<String, String> sPublisherSettings = new LinkedHashMap<>();

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DirichletRuntime");
        thread.setDaemon(true);
        return thread;
    });
    /** Guest surfaces (surface id to RuntimeInstance), grouped by ad instance id; HostAPIImpl's registry. */
    public final InstanceRegistry registry = new InstanceRegistry();
    /** Ad instances registered with registerInstance, each with its event callback. */
    public final InstanceRegistry instanceCallbacks = new InstanceRegistry();
    public volatile HostAPIImpl hostApi;

    private final Map<String, WasmModule> mModules = new ConcurrentHashMap<>();
    private final Map<String, KeyValueCallback> mGlobalCallbacks = new ConcurrentHashMap<>();
    private final Map<Integer, KeyValueCallback> mInstanceCallbacks = new ConcurrentHashMap<>();
    private final List<Runnable> mPendingInit = new ArrayList<>();
    private final List<WasmLoadCallback> mPendingLoads = new ArrayList<>();
    private Context mContext;
    private volatile boolean mInitialized;
    private Exception mLoadError;

    public static synchronized DirichletRuntime getInstance() {
        if (sInstance == null) {
            sInstance = new DirichletRuntime();
        }
        return sInstance;
    }

    /** Starts the runtime once: the host API and the core module are made on the worker. */
    public static DirichletRuntime init(Context context) {
        DirichletRuntime runtime = getInstance();
        synchronized (runtime) {
            if (runtime.mContext != null) {
                return runtime;
            }
            Context app = context.getApplicationContext();
            runtime.mContext = app != null ? app : context;
        }
        runtime.postToWorker(runtime::loadCore);
        return runtime;
    }

    private void loadCore() {
        WasmModule module = null;
        Exception error = null;
        try {
            if (hostApi == null) {
                hostApi = new HostAPIImpl(mContext, registry);
            }
            final byte[][] accepted = new byte[1][];
            BundleValidator validator = (bytes, minBundleVersion, loadReason) -> {
                if (!WasmModule.preflight(bytes, minBundleVersion)) {
                    return false;
                }
                accepted[0] = bytes;
                return true;
            };
            if (new BundleLoader(mContext, CORE).loadBundle(validator, false, false) && accepted[0] != null) {
                module = new WasmModule(accepted[0], hostApi);
            } else {
                error = new IllegalStateException("Core bundle unavailable");
            }
        } catch (Exception e) {
            error = e;
        }
        List<WasmLoadCallback> loads;
        List<Runnable> ready = new ArrayList<>();
        synchronized (this) {
            if (module != null) {
                mModules.put(CORE, module);
                mInitialized = true;
                ready.addAll(mPendingInit);
                mPendingInit.clear();
            } else {
                mLoadError = error;
            }
            loads = new ArrayList<>(mPendingLoads);
            mPendingLoads.clear();
        }
        for (WasmLoadCallback request : loads) {
            answer(request, module, error);
        }
        for (Runnable task : ready) {
            runSafely(task);
        }
    }

    private static void answer(WasmLoadCallback request, WasmModule module, Exception error) {
        try {
            if (module != null) {
                request.onLoaded(module);
            } else {
                request.onFailed(error);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable ignored) {
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /** Runs the task on the worker once the core module is up (at once when it already is). */
    public void runWhenInitialized(Runnable task) {
        synchronized (this) {
            if (!mInitialized) {
                mPendingInit.add(task);
                return;
            }
        }
        postToWorker(task);
    }

    public WasmModule getModule(String name) {
        return name == null ? null : mModules.get(name);
    }

    /** Answers the request with the core module, or its load failure, on the worker. */
    public void loadModule(WasmLoadCallback request) {
        WasmModule module;
        Exception error;
        synchronized (this) {
            module = mModules.get(CORE);
            error = mLoadError;
            if (module == null && error == null) {
                mPendingLoads.add(request);
                return;
            }
        }
        if (!postToWorker(() -> answer(request, module, error))) {
            answer(request, null, new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    /** False when the worker refuses the task, which then never runs. */
    public boolean postToWorker(Runnable task) {
        try {
            mWorker.execute(() -> runSafely(task));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Registers an ad instance: its events from the guest go to callback on the main thread. */
    public void registerInstance(int instanceId, WasmModule module, Object host, PluginCallback callback) {
        instanceCallbacks.addInstance(
            new RuntimeInstance(instanceId, instanceId, module, host, null, null, callback));
    }

    public KeyValueCallback globalCallback(String event) {
        return event == null ? null : mGlobalCallbacks.get(event);
    }

    /** A null callback removes the event's registration. */
    public void setGlobalCallback(String event, KeyValueCallback callback) {
        if (callback == null) {
            mGlobalCallbacks.remove(event);
        } else {
            mGlobalCallbacks.put(event, callback);
        }
    }

    public KeyValueCallback instanceCallback(int sessionId) {
        return mInstanceCallbacks.get(sessionId);
    }

    /** A null callback removes the session's registration. */
    public void setInstanceCallback(int sessionId, KeyValueCallback callback) {
        if (callback == null) {
            mInstanceCallbacks.remove(sessionId);
        } else {
            mInstanceCallbacks.put(sessionId, callback);
        }
    }

    private void callCore(String export, Object... args) {
        WasmModule core = getModule(CORE);
        if (core != null && core.hasExport(export)) {
            postToWorker(() -> core.callExport(export, args));
        }
    }

    /** A host event for the guest (1 callback, 15 touch, 16 interaction result, 17 overlay dismissed). */
    public void dispatchEvent(int type, int[] args, Object extra) {
        callCore("host_event", type, args, extra);
    }

    public void deliverHttpResponse(int requestId, int resultCode, int statusCode, String message, byte[] body) {
        callCore("host_http_response", requestId, resultCode, statusCode, message, body);
    }

    public void deliverAssetBytes(byte[] bytes) {
        callCore("host_asset_bytes", bytes);
    }

    /** True when the guest takes over the navigation itself. */
    public boolean interceptNavigation(String kind, String value) {
        WasmModule core = getModule(CORE);
        if (core == null || !core.hasExport("host_intercept_navigation")) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(core.callExport("host_intercept_navigation", kind, value));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Stores a publisher setting; true when its value changed. */
    public static boolean putPublisherSetting(String key, String value) {
        synchronized (sPublisherSettings) {
            return !value.equals(sPublisherSettings.put(key, value));
        }
    }

    public static String getPublisherSettingsJson() {
        synchronized (sPublisherSettings) {
            return new JSONObject(sPublisherSettings).toString();
        }
    }
}
