/*
 * Tests DirichletRuntime once the core module has started through RuntimeTestSupport. It covers
 * module lookup and the active bundle version, and how HostAPIImpl.callbackNative routes guest
 * events to registered instances and to key-value callbacks, and on which thread. It also covers
 * publisher settings set before init, WasmEventBridge's JSON calls and their status codes, and the
 * checks the storage import applies to assignment events. setUp clears the runtime singleton and
 * the static publisher-settings map by reflection, so each test starts uninitialized. Worker tasks
 * are waited on with a latch task, and main-thread delivery by idling the main looper.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.bundle.BundleStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The runtime as the ad SDK starts and calls it: core module, events, publisher settings, JSON calls. */
@RunWith(RobolectricTestRunner.class)
public class DirichletRuntimeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One runtime per process: each test starts from a runtime that has not been initialized.
        Field instance = DirichletRuntime.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The publisher-settings map is static and outlives each test. Clearing it keeps settings
        // from one test from being pushed in another.
        Field settings = DirichletRuntime.class.getDeclaredField("sPublisherSettings");
        settings.setAccessible(true);
        ((Map<?, ?>) settings.get(null)).clear();
    }

    private WasmModule start() throws Exception {
        WasmModule core = RuntimeTestSupport.startCore(app);
        // Startup work may still be queued on the worker; draining it first means assertions see
        // the finished start.
        drainWorker();
        return core;
    }

    /** Waits until every task queued on the worker so far has run. */
    private static void drainWorker() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        // A refused post fails the test at once instead of waiting out the 10-second latch.
        assertTrue(DirichletRuntime.getInstance().postToWorker(drained::countDown));
        assertTrue(drained.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void startsFromBaselineAssetAndAnswersCoreModule() throws Exception {
        WasmModule core = start();
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        assertNotNull(core);
        assertTrue(runtime.isInitialized());
        assertSame(core, runtime.getModule("core"));
        // A fresh start activates the baseline bundle, version 1.
        assertEquals(1L, new BundleStorage(app).getActiveVersion("core"));
        assertNotNull(runtime.hostApi);
    }

    @Test
    public void guestEventForRegisteredInstanceReachesItsCallbackOnMainThread() throws Exception {
        WasmModule core = start();
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        // Registers instance id 42, the second callbackNative argument below, with its module,
        // owner and callback.
        runtime.registerInstance(42, core, this, (event, json) -> {
            received.add(event + " " + json);
            threads.add(Thread.currentThread());
        });
        runtime.postToWorker(() -> runtime.hostApi.callbackNative(3, 42, "onAdShow", "{\"a\":1}"));
        // Instance 7 was never registered, so this event is dropped and only 42's event arrives.
        runtime.postToWorker(() -> runtime.hostApi.callbackNative(3, 7, "onAdShow", "{}"));
        drainWorker();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("onAdShow {\"a\":1}"), received);
        // The callback ran on the main thread even though the event was raised on the worker.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void keyValueCallbacksRunOnWorkerOrMainAsRegistered() throws Exception {
        start();
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        runtime.setGlobalCallback("onGlobal", (key, value) ->
            received.add("global " + key + " " + value + " main=" + (Looper.myLooper() == Looper.getMainLooper())));
        runtime.setInstanceCallback(5, (key, value) ->
            received.add("session " + key + " main=" + (Looper.myLooper() == Looper.getMainLooper())));
        HostAPIImpl host = runtime.hostApi;
        // These calls come from the test thread, and both callbacks below report main=false.
        host.callbackNative(-1, -1, "onGlobal", "v");
        host.callbackNative(5, -1, "onAdnPlatformEffects", "{}");
        drainWorker();
        assertEquals(2, received.size());
        assertTrue(received.contains("global onGlobal v main=false"));
        assertTrue(received.contains("session onAdnPlatformEffects main=false"));

        // onReward for session 5 is queued for the main thread. Clearing the callback before the
        // looper is idled drops it, and onLate after the clear is dropped too, so the count stays
        // at 2.
        host.callbackNative(5, -1, "onReward", "{}");
        runtime.setInstanceCallback(5, null);
        host.callbackNative(5, -1, "onLate", "{}");
        drainWorker();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());

        runtime.setInstanceCallback(6, (key, value) ->
            received.add("session " + key + " main=" + (Looper.myLooper() == Looper.getMainLooper())));
        host.callbackNative(6, -1, "onReward", "{}");
        drainWorker();
        shadowOf(Looper.getMainLooper()).idle();
        // With a callback still registered, onReward reaches session 6 on the main thread, unlike
        // onAdnPlatformEffects above.
        assertEquals("session onReward main=true", received.get(2));
    }

    @Test
    public void publisherSettingChangedBeforeInitIsPushedWithLatestValue() throws Exception {
        PublisherSettingsSync.updatePublisherSetting("personal_ads_type", "1");
        // Both updates happen before init; the core receives only the latest value, "0".
        PublisherSettingsSync.updatePublisherSetting("personal_ads_type", "0");
        assertFalse(DirichletRuntime.getInstance().isInitialized());
        WasmModule core = start();
        assertEquals("0", core.publisherSettings.getString("personal_ads_type"));

        // After init, an update reaches the core at once and leaves earlier keys in place.
        PublisherSettingsSync.updatePublisherSetting("channel", "x");
        assertEquals("x", core.publisherSettings.getString("channel"));
        assertEquals("0", core.publisherSettings.getString("personal_ads_type"));
    }

    @Test
    public void invokeModuleChecksCoreAndSchemaVersion() throws Exception {
        JSONObject accepted = new JSONObject().put("event_id", "e1").put("accepted", true);
        // Before the core has started, the call fails with -9712.
        assertEquals(-9712, WasmEventBridge.invokeModule(10, accepted).status);

        WasmModule core = start();
        // Status 1, with the body echoing the event_id that was sent.
        ModuleResult ok = WasmEventBridge.invokeModule(10, accepted);
        assertEquals(1, ok.status);
        assertEquals("e1", ok.body.getString("event_id"));
        // A null request is refused with -9717, as are the two malformed answers below.
        assertEquals(-9717, WasmEventBridge.invokeModule(10, null).status);
        core.exports.put("op:11", (m, args) ->
            new WasmOutput(1, "{\"schema_version\":2}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-9717, WasmEventBridge.invokeModule(11, accepted).status);
        core.exports.put("op:11", (m, args) -> new WasmOutput(1, "{".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-9717, WasmEventBridge.invokeModule(11, accepted).status);
        // Operation 12 answers with status 0 and no body.
        ModuleResult bare = WasmEventBridge.invokeModule(12, accepted);
        assertEquals(0, bare.status);
        assertNull(bare.body);

        // The loss report reaches the core as error_message plus a params object holding the given
        // map.
        WasmEventBridge.reportLoadLoss("timeout", Collections.singletonMap("space_id", 7));
        assertEquals("timeout", core.lossNotifications.get(0).getString("error_message"));
        assertEquals(7, core.lossNotifications.get(0).getJSONObject("params").getInt("space_id"));
    }

    @Test
    public void assignmentEventsAreCheckedBeforeTheyAreStored() throws Exception {
        start();
        HostAPIImpl host = DirichletRuntime.getInstance().hostApi;
        JSONObject event = new JSONObject().put("event_id", "exp-1").put("event_time_ms", 1000L)
            .put("status", "ready").put("sequence", 0)
            .put("event", new JSONObject().put("event_id", "exp-1").put("event_time_ms", 1000L));
        byte[] valid = event.toString().getBytes(StandardCharsets.UTF_8);
        // Op 1 stores the value and returns its byte count; op 0 reads it back into a buffer sized
        // exactly to fit.
        assertEquals(valid.length, host.storage(1, "assignment_event/exp-1", valid));
        byte[] out = new byte[valid.length];
        assertEquals(valid.length, host.storage(0, "assignment_event/exp-1", out));
        assertEquals(event.toString(), new String(out, StandardCharsets.UTF_8));

        // The same bytes under a key whose suffix differs from the event_id are refused with -2.
        assertEquals(-2, host.storage(1, "assignment_event/exp-2", valid));
        event.put("status", "lost");
        // Status "lost" is refused.
        assertEquals(-2, host.storage(1, "assignment_event/exp-1",
            event.toString().getBytes(StandardCharsets.UTF_8)));
        // "delivered" is refused when the inner event_time_ms, 999, differs from the outer 1000.
        event.put("status", "delivered").getJSONObject("event").put("event_time_ms", 999L);
        assertEquals(-2, host.storage(1, "assignment_event/exp-1",
            event.toString().getBytes(StandardCharsets.UTF_8)));
        // Reading a key that was never stored returns -1.
        assertEquals(-1, host.storage(0, "assignment_event/exp-2", new byte[0]));
    }
}
