package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.internal.ModuleCallback;
import com.tapsdk.tapad.internal.ModuleLoadRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Test setup shared by the runtime's tests. */
public final class RuntimeTestSupport {
    private RuntimeTestSupport() {
    }

    /**
     * Starts the runtime as the ad SDK does and waits for its core module; the runtime's hostApi
     * is set once it is there.
     */
    public static WasmModule startCore(Context context) throws InterruptedException {
        AtomicReference<WasmModule> loaded = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        DirichletRuntime.init(context).loadModule(new ModuleLoadRequest(new ModuleCallback() {
            @Override
            public void onModuleReady(WasmModule module) {
                loaded.set(module);
                done.countDown();
            }

            @Override
            public void onModuleFailed(Exception error) {
                done.countDown();
            }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull("core module loaded", loaded.get());
        return loaded.get();
    }
}
