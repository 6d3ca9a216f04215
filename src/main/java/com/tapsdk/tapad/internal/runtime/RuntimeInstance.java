/*
 * Holds one runtime instance's fixed identity and collaborators, plus mutable per-instance state:
 * a renderer, a loaded byte payload and the weakly held event listeners. Data is loaded from the
 * module off the main thread and copied both on store and on read, so callers never share the
 * stored array. Once close() runs, closed stays true; nothing here resets it.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PluginStub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one instance's state. lock guards renderer, data, closed and listeners. After close(), the
 * getters return null and loadData stores nothing.
 */
public final class RuntimeInstance {
    public final int instanceId;
    public final int groupId;
    public final WasmModule module;
    public final Object host;
    public final String layoutPath;
    public final PluginStub stubPlugin;
    public final PluginCallback callback;
    public final Object lock = new Object();
    /**
     * Weak references keep registered listeners from staying reachable through this instance;
     * InstanceRegistry prunes entries whose referent is gone.
     */
    public final ArrayList<WeakReference<EventSink>> listeners = new ArrayList<>();
    public SurfaceRenderer renderer;
    public byte[] data;
    public boolean closed;

    public RuntimeInstance(
        int instanceId,
        int groupId,
        WasmModule module,
        Object host,
        String layoutPath,
        PluginStub stubPlugin,
        PluginCallback callback
    ) {
        this.instanceId = instanceId;
        this.groupId = groupId;
        this.module = module;
        this.host = host;
        this.layoutPath = layoutPath;
        this.stubPlugin = stubPlugin;
        this.callback = callback;
    }

    /**
     * Must be called on a background thread. A non-positive status or an empty payload leaves any
     * earlier data unchanged.
     */
    public final void loadData() {
        // Loading is skipped on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        LoadResult result = module.load(groupId, instanceId);
        if (result.status <= 0 || result.bytes.length == 0) {
            return;
        }
        synchronized (lock) {
            // The load ran without the lock, so closed is checked here to avoid storing data into
            // an instance that closed in the meantime.
            if (!closed) {
                data = Arrays.copyOf(result.bytes, result.bytes.length);
            }
        }
    }

    public final byte[] getData() {
        synchronized (lock) {
            if (closed || data == null) {
                return null;
            }
            // Returns a copy, so callers may modify the array without affecting the stored data.
            return Arrays.copyOf(data, data.length);
        }
    }

    public final SurfaceRenderer renderer() {
        synchronized (lock) {
            return closed ? null : renderer;
        }
    }

    public final boolean isOpen() {
        synchronized (lock) {
            return !closed;
        }
    }

    public final void close() {
        synchronized (lock) {
            closed = true;
            renderer = null;
            data = null;
            // After this, later deliveries find no listeners; InstanceRegistry.removeInstance
            // closes them before calling close() when asked to notify.
            listeners.clear();
        }
    }
}
