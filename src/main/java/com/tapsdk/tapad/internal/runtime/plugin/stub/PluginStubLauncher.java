package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.internal.runtime.InstanceRegistry;
import com.tapsdk.tapad.internal.runtime.RuntimeInstance;
import com.tapsdk.tapad.internal.runtime.SurfaceRenderer;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;
import com.tapsdk.tapad.internal.runtime.plugin.PluginViewManager;

/** Opens the guest's surfaces and attaches them to registered containers. */
public final class PluginStubLauncher {
    private PluginStubLauncher() {}

    /**
     * Opens a surface of ad adId in registry, with a fresh renderer, and answers its id. The ad's
     * listener receives the surface's events; the renderer is told when the surface is removed.
     */
    public static int createSurface(Context context, InstanceRegistry registry, int adId, WasmModule module,
                                    Object host, PluginCallback listener, String layoutPath) {
        PluginViewManager renderer = new PluginViewManager(context);
        int surfaceId;
        synchronized (registry.lock) {
            surfaceId = registry.nextId++;
        }
        RuntimeInstance surface = new RuntimeInstance(surfaceId, adId, module, host, layoutPath, null, listener);
        surface.renderer = renderer;
        registry.addInstance(surface);
        registry.addListener(surfaceId, renderer);
        return surfaceId;
    }

    public static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Puts surface sid's root view into the container registered as containerId (main thread). */
    public static boolean attach(Context context, InstanceRegistry registry, int sid, int containerId) {
        RuntimeInstance surface = registry.getOpenInstance(sid);
        SurfaceRenderer renderer = surface != null ? surface.renderer() : null;
        StubContainer container = StubRegistry.find(containerId);
        if (!(renderer instanceof PluginViewManager) || container == null) {
            return false;
        }
        PluginViewManager viewManager = (PluginViewManager) renderer;
        viewManager.context = context;
        return container.attach(viewManager.rootContainer);
    }
}
