/*
 * Calls HostAPIImpl's device-facing imports the way the guest would: navigate, haptic, storage,
 * env, shake, file and assetExecute. It checks their return codes and Android side effects through
 * Robolectric shadows. Results the host sends back later are captured by replacing the core's
 * host_event and host_asset_bytes exports with lambdas that queue them. Events are queued with
 * their type in front and awaited by polling while idling the main looper. Privacy is switched
 * through the onCoreAdnPrivacyCollection callback and TapAdSdk.config, and tearDown restores both.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.runtime.shake.ShakeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The device-facing host imports, called as the guest calls them; what reaches the guest is read at the core's exports. */
@RunWith(RobolectricTestRunner.class)
public class HostDeviceApiTest {
    private Application app;
    private HostAPIImpl host;
    /**
     * Each entry is the event type followed by its payload, as built by withType.
     */
    private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();
    /**
     * Raw result buffers from asset transfers, parsed in the asset test.
     */
    private final BlockingQueue<byte[]> assetResults = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WasmModule core = RuntimeTestSupport.startCore(app);
        // The export receives the type as args[0] and the payload as an int[] in args[1].
        core.exports.put("host_event", (m, args) -> events.add(withType((Integer) args[0], (int[]) args[1])));
        core.exports.put("host_asset_bytes", (m, args) -> assetResults.add((byte[]) args[0]));
        // A separate HostAPIImpl with its own InstanceRegistry, not the runtime's hostApi.
        host = new HostAPIImpl(app, new InstanceRegistry());
    }

    @After
    public void tearDown() throws Exception {
        // Re-allows collection, since privacy tests switch it off and the setting would otherwise
        // carry into other tests.
        PrivacyConfig.update(new JSONObject().put("allowed", true), false);
        TapAdSdk.config = null;
    }

    /**
     * Prepends the type so one queue can hold every kind. For example, type 16 with {0, 7, 1}
     * becomes {16, 0, 7, 1}.
     */
    private static int[] withType(int type, int[] args) {
        int[] out = new int[args.length + 1];
        out[0] = type;
        System.arraycopy(args, 0, out, 1, args.length);
        return out;
    }

    private int[] awaitEvent(int type) throws InterruptedException {
        return awaitEventWithin(type, 5_000);
    }

    @Test
    public void navigateOpensUrlAndReportsResult() throws Exception {
        // Returns 1 and later sends event type 16 with {0, 7, 1}, where 7 is the sessionId from
        // the JSON argument.
        assertEquals(1, host.navigate(0, "https://localhost/landing", "{\"sessionId\":7}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://localhost/landing"), started.getData());
        assertArrayEquals(new int[]{0, 7, 1}, awaitEvent(16));
    }

    @Test
    public void intentUriLosesComponentAndGrantFlags() {
        // launchFlags 0x3 sets exactly FLAG_GRANT_READ_URI_PERMISSION (1) and
        // FLAG_GRANT_WRITE_URI_PERMISSION (2).
        String uri = "intent://localhost/x#Intent;scheme=https;component=com.other/.Secret;launchFlags=0x3;end";
        assertEquals(1, host.navigate(0, uri, null));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent has no component, neither grant flag, and the browsable category.
        assertNull(started.getComponent());
        assertEquals(0, started.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** A launcher that pins shortcuts, a browser for the target, and a loopback server for the icon. */
    private MockWebServer shortcutSetUp(MockResponse icon) throws Exception {
        // Without pin support reported by the shortcut manager, no shortcut could be pinned.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        // Gives the target URL a resolvable browser activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/game")), browser);
        // The icon is a 300×300 PNG; the pinned result below is 256 wide.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        MockWebServer server = new MockWebServer();
        // The caller's response supplies headers and delays, and the PNG becomes its body.
        server.enqueue(icon.setBody(new Buffer().write(png.toByteArray())));
        // Port 0 picks a free port on the loopback address.
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    private static String shortcutPayload(MockWebServer server) {
        return "{\"id\":\"reward\",\"shortLabel\":\"Play\",\"targetUrl\":\"https://localhost/game\",\"iconUrl\":\""
                + server.url("/icon.png") + "\"}";
    }

    @Test
    public void pinnedShortcutGetsIconFromUrlAndCompletesWithSuccess() throws Exception {
        try (MockWebServer server = shortcutSetUp(new MockResponse())) {
            // Op 10 takes a JSON payload and completes with event 16 carrying {4, sessionId 5, the
            // SUCCESS ordinal}.
            assertEquals(1, host.navigate(10, shortcutPayload(server), "{\"sessionId\":5}"));
            assertArrayEquals(new int[]{4, 5, com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus.SUCCESS.ordinal()},
                    awaitEvent(16));
        }
        ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("reward", pinned.getId());
        Icon icon = ReflectionHelpers.callInstanceMethod(pinned, "getIcon");
        assertEquals(Icon.TYPE_BITMAP, icon.getType());
        // The downloaded icon is stored as a bitmap 256 pixels wide.
        assertEquals(256, ((Bitmap) ReflectionHelpers.callInstanceMethod(icon, "getBitmap")).getWidth());
    }

    @Test
    public void releaseCancelsPendingIconLoad() throws Exception {
        // The 500 ms header delay keeps the icon download pending long enough to release during
        // it.
        try (MockWebServer server = shortcutSetUp(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS))) {
            host.navigate(10, shortcutPayload(server), "{\"sessionId\":5}");
            // Confirms the download has started before release, so the cancel hits an in-flight
            // load.
            assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
            host.release();
            // No completion event arrives within 1.5 seconds, and no shortcut is pinned.
            assertNull(awaitEventWithin(16, 1_500));
        }
        assertTrue(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    }

    @Test
    public void vibrationRunsUntilCancelled() {
        // Without VIBRATE granted, the vibration check below could not pass.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Op 1 starts a 5000 ms vibration and returns 1; the main looper is idled before checking
        // because the start is only visible after that.
        assertEquals(1, host.haptic(1, "{\"duration_ms\":5000}", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        // Op 2 stops the vibration before its duration ends.
        host.haptic(2, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void storageRoundTripsValue() {
        byte[] value = "level-7".getBytes(StandardCharsets.UTF_8);
        // Op 1 writes and returns the byte count, op 0 reads into a larger buffer and returns the
        // count, op 2 deletes and returns 1, and a read after the delete returns -1.
        assertEquals(value.length, host.storage(1, "device_test_key", value));
        byte[] out = new byte[32];
        assertEquals(value.length, host.storage(0, "device_test_key", out));
        assertEquals("level-7", new String(out, 0, value.length, StandardCharsets.UTF_8));
        assertEquals(1, host.storage(2, "device_test_key", null));
        assertEquals(-1, host.storage(0, "device_test_key", out));
    }

    private JSONObject snapshot() throws Exception {
        byte[] out = new byte[8192];
        // env op 1 writes JSON into the buffer and returns its length; only that many bytes are
        // decoded.
        int length = host.env(1, "{}", out, out.length);
        return new JSONObject(new String(out, 0, length, StandardCharsets.UTF_8));
    }

    @Test
    public void envSnapshotLeavesOutForbiddenIdentifiers() throws Exception {
        // android_id is present while collection is allowed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", snapshot().getString("android_id"));

        host.callbackNative(-1, -1, "onCoreAdnPrivacyCollection", "{\"allowed\":false}");
        JSONObject forbidden = snapshot();
        // With collection off, android_id and carrier are left out, but package_name stays.
        assertFalse(forbidden.has("android_id"));
        assertFalse(forbidden.has("carrier"));
        assertEquals(app.getPackageName(), forbidden.getString("package_name"));

        host.callbackNative(-1, -1, "onCoreAdnPrivacyCollection", "{\"allowed\":true}");
        // Collection is allowed again, yet a controller that denies the Android id still keeps
        // android_id out.
        TapAdSdk.config = new TapAdConfig.Builder().withCustomController(new DenyAll()).build();
        assertFalse(snapshot().has("android_id"));
    }

    @Test
    public void shakePastThresholdReachesGuestUnlessPrivacyForbids() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // Op 0 configures x-speed detection with a threshold of 250. The third argument, 9,
        // reappears as the first field of the shake event.
        host.shake(0, "{\"x_speed_enable\":1,\"x_speed\":250}", 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.shake(1, null, 0));

        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1_000_000_000L).setValues(new float[]{0f, 0f, 9.8f}).build());
        // Two readings 0.2 s apart, with x rising from 0 to 10, produce {9, KIND_SPEED, 0, 500}.
        // The 500 is above the configured 250.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1_200_000_000L).setValues(new float[]{10f, 0f, 9.8f}).build());
        assertArrayEquals(new int[]{9, ShakeManager.KIND_SPEED, 0, 500}, awaitEvent(ShakeManager.EVENT_SHAKE));

        host.callbackNative(-1, -1, "onCoreAdnPrivacyCollection", "{\"allowed\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        // With collection off, ops 4 and 1 both return 0, and even a larger reading sends no event
        // within 300 ms.
        assertEquals(0, host.shake(4, null, 0));
        assertEquals(0, host.shake(1, null, 0));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(2_000_000_000L).setValues(new float[]{40f, 0f, 9.8f}).build());
        assertNull(awaitEventWithin(ShakeManager.EVENT_SHAKE, 300));
    }

    /**
     * Polls every 20 ms while idling the main looper. It returns the payload without the type, or
     * null at the deadline. Events of other types taken from the queue are discarded.
     */
    private int[] awaitEventWithin(int type, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            int[] event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event[0] == type) {
                return java.util.Arrays.copyOfRange(event, 1, event.length);
            }
        }
        return null;
    }

    @Test
    public void fileAnswersInScopeAndRefusesOutside() throws Exception {
        File dir = new File(app.getFilesDir(), "ads");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Files.write(new File(dir, "a.bin").toPath(), new byte[]{1, 2, 3});
        new File(app.getCacheDir(), "secret.bin").createNewFile();

        // Op 1 on an existing file returns 1, op 3 returns its size of 3 bytes, and op 2 on the
        // directory returns 1.
        assertEquals(1, host.file(1, "{\"scope\":\"files\",\"path\":\"ads/a.bin\"}", 0));
        assertEquals(3, host.file(3, "{\"scope\":\"files\",\"path\":\"ads/a.bin\"}", 0));
        assertEquals(1, host.file(2, "{\"scope\":\"files\",\"path\":\"ads\"}", 0));
        // A path that climbs out of the files scope with ".." gets 0, even though the target file
        // exists.
        assertEquals(0, host.file(0, "{\"scope\":\"files\",\"path\":\"../cache/secret.bin\"}", 0));
        // An unknown scope returns -1.
        assertEquals(-1, host.file(3, "{\"scope\":\"nowhere\",\"path\":\"a.bin\"}", 0));
    }

    @Test
    public void assetTransferReturnsBytesOrFailure() throws Exception {
        File asset = new File(app.getCacheDir(), "creative.bin");
        Files.write(asset.toPath(), new byte[]{9, 8, 7});
        // The result buffer holds the request id, then the status, then the body, all read in
        // ByteBuffer's default big-endian order.
        host.assetExecute(AssetTransfer.command(AssetTransfer.OP_FETCH, 41, asset.getPath()));
        ByteBuffer result = ByteBuffer.wrap(assetResults.poll(5, TimeUnit.SECONDS));
        assertEquals(41, result.getInt());
        assertEquals(AssetTransfer.STATUS_OK, result.getInt());
        byte[] body = new byte[result.remaining()];
        result.get(body);
        assertArrayEquals(new byte[]{9, 8, 7}, body);

        // A missing file still answers, echoing id 42 with STATUS_FAILED.
        host.assetExecute(AssetTransfer.command(AssetTransfer.OP_FETCH, 42, new File(app.getCacheDir(), "missing").getPath()));
        result = ByteBuffer.wrap(assetResults.poll(5, TimeUnit.SECONDS));
        assertEquals(42, result.getInt());
        assertEquals(AssetTransfer.STATUS_FAILED, result.getInt());
    }

    /**
     * Every permission check returns false.
     */
    private static final class DenyAll extends TapAdCustomController {
        @Override public boolean isCanUseLocation() { return false; }
        @Override public boolean isCanUsePhoneState() { return false; }
        @Override public boolean isCanUseWifiState() { return false; }
        @Override public boolean alist() { return false; }
        @Override public boolean isCanUseWriteExternal() { return false; }
        @Override public boolean isCanUseAndroidId() { return false; }
        @Override public boolean isCanUseOaid() { return false; }
        @Override public boolean isCanUsePhoneMacAddress() { return false; }
        @Override public boolean isCanUseSensor() { return false; }
        @Override public boolean isCanUseBssid() { return false; }
        @Override public boolean isCanUseSsid() { return false; }
    }
}
