package com.tapsdk.tapad.internal.runtime;

import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PluginStub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one instance's state. lock guards instance, data, closed and listeners. After close(), the
 * getters return null and loadData stores nothing.
 */
public final class RuntimeInstance {
    public final int instanceId;
    public final int groupId;
    public final WasmModule module;
    public final Object payload;
    public final String name;
    public final PluginStub stubPlugin;
    public final PluginCallback plugin;
    public final Object lock = new Object();
    public final ArrayList<WeakReference<EventSink>> listeners = new ArrayList<>();
    public SurfaceRenderer instance;
    public byte[] data;
    public boolean closed;

    public RuntimeInstance(
        int instanceId,
        int groupId,
        WasmModule module,
        Object payload,
        String name,
        PluginStub stubPlugin,
        PluginCallback plugin
    ) {
        this.instanceId = instanceId;
        this.groupId = groupId;
        this.module = module;
        this.payload = payload;
        this.name = name;
        this.stubPlugin = stubPlugin;
        this.plugin = plugin;
    }

    public final void loadData() {
        // Loading is skipped on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        // A status of zero or below, or empty bytes, leaves any previous data unchanged.
        LoadResult result = module.load(groupId, instanceId);
        if (result.status <= 0 || result.bytes.length == 0) {
            return;
        }
        synchronized (lock) {
            // closed is re-checked under the lock so a close() that races the load cannot be
            // undone by late data.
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
            // Returns a copy so callers cannot change the stored bytes.
            return Arrays.copyOf(data, data.length);
        }
    }

    public final SurfaceRenderer getInstance() {
        synchronized (lock) {
            return closed ? null : instance;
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
            instance = null;
            data = null;
            listeners.clear();
        }
    }
}
