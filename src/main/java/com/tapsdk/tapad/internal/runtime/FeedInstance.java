package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ad instance in Core, under a process-unique id. Live instances are held here until released,
 * so owners may keep only a weak reference. Events reach the owner once, through the registration
 * it makes with DirichletRuntime under this id.
 */
public final class FeedInstance {
    static final AtomicInteger nextId = new AtomicInteger(1);
    static final Map<Integer, FeedInstance> live = new ConcurrentHashMap<>();

    public final int id;
    public final WasmModule module;
    public boolean released;

    FeedInstance(int id, WasmModule module) {
        this.id = id;
        this.module = module;
    }

    public static WeakReference<FeedInstance> create(WasmModule module, PluginCallback callback) {
        FeedInstance instance = new FeedInstance(nextId.getAndIncrement(), module);
        live.put(instance.id, instance);
        return new WeakReference<>(instance);
    }

    /**
     * Runs once: drops the instance, its event registration, its ad surface binding and the
     * surfaces the guest made for it.
     */
    public void release() {
        synchronized (this) {
            if (released) return;
            released = true;
        }
        live.remove(id);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.instanceCallbacks.removeInstance(id, false);
        HostAPIImpl hostApi = runtime.hostApi;
        if (hostApi != null) {
            hostApi.unregisterAdSurface(id);
            hostApi.destroySurfacesForInstance(id);
        }
    }
}
