/*
 * Exercises the host's network imports the way the guest calls them: HTTP requests and
 * cancellation, ranged and resumable downloads, mirror choice, MD5 checking, plan validation, and
 * sharing and installing a finished file. setUp starts the core runtime and replaces its
 * host_http_response and host_event exports with lambdas that queue each call's arguments, so
 * tests poll those queues against deadlines instead of waiting on callbacks. A MockWebServer on
 * loopback answers /hello and /slow directly. Every other path is served from one fixed random
 * payload and recorded in ranges with its Range header. The cutFirst flag makes the next served
 * body drop its connection once.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.tapsdk.tapad.internal.FileUriResolver;
import com.tapsdk.tapad.internal.TapADFileProvider;
import com.tapsdk.tapad.internal.runtime.install.InstallHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** HTTP, downloads, install and file sharing, called as the guest calls them, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HostNetworkApiTest {
    /**
     * Sent on every payload response; serve honours a range only when If-Range is absent or equals
     * this string exactly, quotes included.
     */
    private static final String ETAG = "\"v1\"";

    private Application app;
    private HostAPIImpl host;
    private MockWebServer server;
    /**
     * 300,000 bytes is smaller than the 1,048,576-byte first range a download asks for, so a
     * single ranged request can carry the whole file.
     */
    private final byte[] payload = new byte[300_000];
    /**
     * Each entry is one host_http_response call; the tests read index 0 as the request id, 1 as
     * the outcome, 2 as the status code and 4 as the body bytes.
     */
    private final BlockingQueue<Object[]> responses = new LinkedBlockingQueue<>();
    /**
     * Each entry is one host_event call: index 0 is the event kind (18 for download events, 19 for
     * a package added), index 1 an int array, index 2 the extra.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * The dispatcher appends from server threads while the test thread reads, so a copy-on-write
     * list is used.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * One-shot: the dispatcher's getAndSet(false) applies the disconnect to exactly one response.
     */
    private final AtomicBoolean cutFirst = new AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WasmModule core = RuntimeTestSupport.startCore(app);
        core.exports.put("host_http_response", (m, args) -> responses.add(args));
        core.exports.put("host_event", (m, args) -> events.add(args));
        host = new HostAPIImpl(app, new InstanceRegistry());
        // A fixed seed gives the same payload, and so the same MD5, on every run.
        new Random(7).nextBytes(payload);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/hello")) {
                    return new MockResponse().setResponseCode(201).setBody("hi " + request.getMethod());
                }
                if (path.startsWith("/slow")) {
                    return new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS);
                }
                // Only download paths reach this point, because /hello and /slow have already
                // returned, so ranges stays empty unless a download actually made a request.
                ranges.add(path + " " + request.getHeader("Range"));
                MockResponse response = serve(request);
                if (path.startsWith("/throttled")) {
                    // At 16,384 bytes per 50 ms, 300,000 bytes take about 19 periods (roughly a
                    // second). That leaves time to pause or cancel after progress has been
                    // reported.
                    response.throttleBody(16_384, 50, TimeUnit.MILLISECONDS);
                }
                if (cutFirst.getAndSet(false)) {
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return response;
            }
        });
        // Port 0 lets the OS choose a free port; url() reads it back from the server.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The payload, or the byte range asked for when If-Range (if any) still matches. */
    private MockResponse serve(RecordedRequest request) {
        String range = request.getHeader("Range");
        String ifRange = request.getHeader("If-Range");
        MockResponse response = new MockResponse().setHeader("ETag", ETAG);
        // `&&` binds tighter than `||`, so the full 200 body is sent when there is no Range, or
        // when an If-Range is present but stale.
        if (range == null || ifRange != null && !ETAG.equals(ifRange)) {
            return response.setBody(new Buffer().write(payload));
        }
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        assertTrue(m.matches());
        int start = Integer.parseInt(m.group(1));
        // An open end, or an end past the file, is clamped to the last byte. For example,
        // bytes=0-1048575 gives end 299,999, a 300,000-byte body and Content-Range "bytes
        // 0-299999/300000".
        int end = m.group(2).isEmpty() ? payload.length - 1
                : Math.min(payload.length - 1, Integer.parseInt(m.group(2)));
        return response.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + payload.length)
                .setBody(new Buffer().write(payload, start, end - start + 1));
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Produces 32 lowercase hex characters, the form the plan's md5 field carries.
     */
    private String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The download's final event (state 3, 4, 5 or 6) as {state, value}, with its extra. */
    private Object[] awaitDownloadEnd(int taskId) throws InterruptedException {
        // State 2 marks a progress report, so the first event with any other state is the end. For
        // a finished download (state 4), the extra is the file path the tests open.
        Object[] args = awaitDownloadEvent(taskId, e -> e[1] != 2);
        int[] e = (int[]) args[1];
        return new Object[]{e[1], e[2], args[2]};
    }

    private void awaitProgress(int taskId) throws InterruptedException {
        // Requiring a positive progress value ensures some bytes are on disk before the test
        // pauses or cancels.
        awaitDownloadEvent(taskId, e -> e[1] == 2 && e[2] > 0);
    }

    /** The task's next download event (18) that {@code match} accepts in {taskId, state, value, token}. */
    private Object[] awaitDownloadEvent(int taskId, Predicate<int[]> match) throws InterruptedException {
        // The deadline is 15 seconds of wall clock; events of other kinds or other tasks are taken
        // off the queue and dropped while searching.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            Object[] args = events.poll(20, TimeUnit.MILLISECONDS);
            if (args != null && (Integer) args[0] == 18 && ((int[]) args[1])[0] == taskId
                    && match.test((int[]) args[1])) {
                return args;
            }
        }
        throw new AssertionError("no download event for task " + taskId);
    }

    /**
     * Returns null on timeout instead of failing, so a test can assert that no response came.
     */
    private Object[] awaitResponse(int id, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            Object[] args = responses.poll(20, TimeUnit.MILLISECONDS);
            if (args != null && (Integer) args[0] == id) {
                return args;
            }
        }
        return null;
    }

    @Test
    public void httpDeliversResponseAndCancelledCallDeliversNothing() throws Exception {
        // Both calls return the id passed as the last argument, and the response is matched on
        // that same id. A status of 201 and the echoed method show the method and body reached the
        // server.
        assertEquals(1, host.httpRequest(0, url("/hello"), "POST", "x".getBytes(), 1));
        Object[] args = awaitResponse(1, 5_000);
        assertNotNull(args);
        assertEquals(0, args[1]);
        assertEquals(201, args[2]);
        assertEquals("hi POST", new String((byte[]) args[4], StandardCharsets.UTF_8));

        assertEquals(2, host.httpRequest(0, url("/slow"), "GET", null, 2));
        // /slow delays its headers by a second, so the call is still in flight: the first cancel
        // returns 1 and the second returns 0. Waiting 1.5 s, longer than the delay, would catch a
        // response that slipped through.
        assertEquals(1, host.httpCancel(2));
        assertEquals(0, host.httpCancel(2));
        assertNull(awaitResponse(2, 1_500));

        // A released host leaves a working client to the next one.
        host.release();
        host = new HostAPIImpl(app, new InstanceRegistry());
        host.httpRequest(0, url("/hello"), "GET", null, 3);
        args = awaitResponse(3, 5_000);
        assertNotNull(args);
        assertEquals("hi GET", new String((byte[]) args[4], StandardCharsets.UTF_8));
    }

    @Test
    public void rangedDownloadCompletesWithMd5Checked() throws Exception {
        // Mode 1 takes a JSON plan. The md5 is that of the real payload, so the check passes, and
        // plan version 1 is accepted, whereas version 2 is refused with -2 in another test.
        String plan = "{\"url\":\"" + url("/ok.apk") + "\",\"fileName\":\"ok.bin\",\"md5\":\"" + md5(payload)
                + "\",\"downloadExecutionPlan\":{\"version\":1,\"completionToken\":9}}";
        int id = host.download(1, plan, 0);
        assertTrue(id > 0);
        Object[] end = awaitDownloadEnd(id);
        assertEquals(4, end[0]);
        File file = new File((String) end[2]);
        assertArrayEquals(payload, Files.readAllBytes(file.toPath()));
        // The first request asks for bytes 0-1048575 even though the file is smaller; serve clamps
        // it.
        assertTrue(ranges.get(0).endsWith("bytes=0-1048575"));
        // Only ok.bin matches the prefix, so no part file is left beside the finished one.
        assertEquals(List.of("ok.bin"), List.of(file.getParentFile().list((dir, name) -> name.startsWith("ok.bin"))));
    }

    @Test
    public void pausedDownloadResumesAndCancelDeletesPart() throws Exception {
        // Mode 0 takes a bare URL. Mode 2 pauses the task, ending it in state 6, and mode 3
        // resumes it to state 4; both control calls return 0.
        int id = host.download(0, url("/throttled/p.apk"), 0);
        awaitProgress(id);
        assertEquals(0, host.download(2, null, id));
        assertEquals(6, awaitDownloadEnd(id)[0]);
        assertEquals(0, host.download(3, null, id));
        Object[] end = awaitDownloadEnd(id);
        assertEquals(4, end[0]);
        assertArrayEquals(payload, Files.readAllBytes(new File((String) end[2]).toPath()));
        // The resumed request does not start at byte 0, which shows the download continued from
        // its partial data; the recorded line is the failure message.
        assertTrue(ranges.get(ranges.size() - 1), !ranges.get(ranges.size() - 1).contains("bytes=0-"));

        id = host.download(0, url("/throttled/c.apk"), 0);
        awaitProgress(id);
        host.download(2, null, id);
        assertEquals(6, awaitDownloadEnd(id)[0]);
        // While paused, the partial data sits as c.apk.tmp in the same folder as the finished
        // p.apk.
        assertTrue(new File(new File((String) end[2]).getParentFile(), "c.apk.tmp").exists());
        // Mode 4 cancels: the task ends in state 3 and nothing named c.apk… is left.
        host.download(4, null, id);
        assertEquals(3, awaitDownloadEnd(id)[0]);
        assertEquals(0, new File((String) end[2]).getParentFile().list((dir, name) -> name.startsWith("c.apk")).length);
    }

    @Test
    public void downloadCutOffResumesWhereItStopped() throws Exception {
        // The first response breaks mid-body, and the download carries on with no further guest
        // call.
        cutFirst.set(true);
        int id = host.download(0, url("/cut.apk"), 0);
        Object[] end = awaitDownloadEnd(id);
        assertEquals(4, end[0]);
        assertArrayEquals(payload, Files.readAllBytes(new File((String) end[2]).toPath()));
        // Exactly two requests are made: the broken one and one resume. The resume starts past 0
        // and names the explicit end 299,999.
        assertEquals(2, ranges.size());
        Matcher second = Pattern.compile(".* bytes=(\\d+)-(\\d+)").matcher(ranges.get(1));
        assertTrue(ranges.get(1), second.matches());
        assertTrue(Long.parseLong(second.group(1)) > 0);
        assertEquals(payload.length - 1, Long.parseLong(second.group(2)));
    }

    @Test
    public void expiredFirstMirrorIsSkipped() throws Exception {
        // urlExpires pairs by position with urls. Every recorded request must be for /b.apk, so
        // the first mirror is never fetched.
        String plan = "{\"url\":\"" + url("/a.apk") + "\",\"urls\":[\"" + url("/a.apk") + "\",\"" + url("/b.apk")
                + "\"],\"urlExpires\":[1000000000,3600],\"fileName\":\"mirror.bin\"}";
        int id = host.download(1, plan, 0);
        Object[] end = awaitDownloadEnd(id);
        assertEquals(4, end[0]);
        for (String request : ranges) {
            assertTrue(request, request.startsWith("/b.apk"));
        }
    }

    @Test
    public void md5MismatchFailsWith1005() throws Exception {
        String plan = "{\"url\":\"" + url("/bad.apk") + "\",\"fileName\":\"bad.bin\",\"md5\":\"00000000000000000000000000000000\"}";
        // A digest that differs from the payload's ends the task in state 5 with value 1005.
        Object[] end = awaitDownloadEnd(host.download(1, plan, 0));
        assertEquals(5, end[0]);
        assertEquals(1005, end[1]);
    }

    @Test
    public void fileNameLeavingDownloadFolderIsRefused() {
        // Both plans are refused before any request, as the empty ranges list shows: -1 for a file
        // name climbing out with "..", and -2 for plan version 2.
        assertEquals(-1, host.download(1, "{\"url\":\"" + url("/x.apk") + "\",\"fileName\":\"../x.apk\"}", 0));
        assertEquals(-2, host.download(1, "{\"url\":\"" + url("/x.apk")
                + "\",\"downloadExecutionPlan\":{\"version\":2,\"completionToken\":1}}", 0));
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void providerSharesDownloadedFileAndInstallerGetsIt() throws Exception {
        int id = host.download(0, url("/game.apk"), 0);
        Object[] end = awaitDownloadEnd(id);
        File file = new File((String) end[2]);

        // The downloads folder appears under the app's authority as the "downloads" path, and
        // resolving the URI gives back the canonical file.
        Uri uri = TapADFileProvider.getUriForFile(app, InstallHost.authority(app), file);
        assertEquals("content://org.cocos2dx.javascript.tapad.fileprovider/downloads/game.apk", uri.toString());
        assertEquals(file.getCanonicalFile(), FileUriResolver.getInstance(app).getFileForUri(uri));
        // The provider's query reports the display name and the full 300,000-byte size.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("game.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(payload.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Capability 17 follows the package manager's install permission: 0 before it is granted,
        // 1 after.
        assertEquals(0, host.capability(17, null));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(1, host.capability(17, null));

        // install returns 1 and starts an activity whose data is the same content URI, with a read
        // grant.
        assertEquals(1, host.install(0, id, "com.example.game", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(uri, started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A simulated package-added broadcast for the package; idling the main looper delivers it,
        // and the host answers with event 19 carrying {task id, 1} and the package name.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        Object[] added = null;
        // Waits up to 2 s for each event and skips other kinds, stopping at the first 19 or when
        // the queue stays empty.
        for (Object[] args; (args = events.poll(2, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) args[0] == 19) {
                added = args;
                break;
            }
        }
        assertNotNull(added);
        assertArrayEquals(new int[]{id, 1}, (int[]) added[1]);
        assertEquals("com.example.game", added[2]);
    }
}
