/*
 * Tests the host API's video imports inside a started game activity, with Robolectric's shadow
 * MediaPlayer standing in for real playback. setUp starts the core in the activity and keeps only
 * kind-1 callback events, queuing each int triple and its payload in two parallel queues. It then
 * registers an ad surface and attaches a "layout/video" surface to a registered FrameLayout.
 * createAttachedVideo adds a video view, creates and attaches the video, and triggers the window's
 * surface creation by hand. Tests subscribe callbacks with videoOnEvent, drive videoControl, and
 * advance virtual main-looper time through awaitCallback. tearDown undoes setUp in reverse order.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.stub.StubRegistry;
import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import org.cocos2dx.javascript.ConsentedGameActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The guest's video imports, called on the runtime's host API, with Robolectric's MediaPlayer playing the source. */
@RunWith(RobolectricTestRunner.class)
public class HostVideoApiTest {
    /**
     * Static and incremented per test, so every test registers a different ad id on the shared
     * runtime host.
     */
    private static int nextAdId = 7500;

    /** Callback events for the guest: {callbackId, a, b}, with the payload after them in extras. */
    private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();
    /**
     * Filled in step with events, so taking one from each queue keeps them paired. Null payloads
     * are stored as "" because a LinkedBlockingQueue rejects null.
     */
    private final BlockingQueue<Object> extras = new LinkedBlockingQueue<>();
    /** The payload of the event awaitCallback last returned. */
    private Object lastExtra;
    private HostAPIImpl host;
    /** The started game activity; the ad videos play in it. */
    private ActivityController<ConsentedGameActivity> game;
    private FrameLayout container;
    private int containerId;
    private int adId;
    private int sid;
    private String source;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(ConsentedGameActivity.class).setup();
        ConsentedGameActivity activity = game.get();
        WasmModule core = RuntimeTestSupport.startCore(activity);
        core.exports.put("host_event", (m, args) -> {
            // Only event kind 1 is recorded; every other host_event call is dropped.
            if ((Integer) args[0] == 1) {
                extras.add(args[2] == null ? "" : args[2]);
                events.add((int[]) args[1]);
            }
            return null;
        });
        // Uses the runtime singleton's host rather than a new instance, so videos go through the
        // same host the core was started with.
        host = DirichletRuntime.getInstance().hostApi;

        container = new FrameLayout(activity);
        activity.setContentView(container);
        // The id returned here is the target that surfaceAttach takes.
        containerId = StubRegistry.register(container, 3);
        adId = nextAdId++;
        host.registerAdSurface(adId, core, this, null, activity);
        sid = host.surfaceCreate(adId, "layout/video");
        assertEquals(0, host.surfaceAttach(sid, containerId, "layout/video"));

        // The temp file stays empty; only its path matters, since the shadow player plays from the
        // MediaInfo registered under that path.
        File file = File.createTempFile("video", ".mp4", activity.getCacheDir());
        source = "file://" + file.getAbsolutePath();
    }

    @After
    public void tearDown() {
        host.surfaceDestroy(sid);
        host.unregisterAdSurface(adId);
        StubRegistry.release(containerId);
        // Takes the activity through its whole teardown, then idles so posted main-thread work
        // runs before the next test.
        game.pause().stop().destroy();
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper ahead until the guest gets a signal (a = -1) for callbackId, skipping
     * progress reports; null if none comes.
     */
    private int[] awaitCallback(int callbackId, long virtualMs) throws InterruptedException {
        // Advances in 50 ms steps while spent ≤ virtualMs, so 500 gives 11 steps and 550 virtual
        // ms. Each poll waits up to 5 ms of real time. Unmatched events are discarded with their
        // extras.
        for (long spent = 0; spent <= virtualMs; spent += 50) {
            idle(50);
            int[] event;
            while ((event = events.poll(5, TimeUnit.MILLISECONDS)) != null) {
                Object extra = extras.poll();
                if (event[0] == callbackId && event[1] == -1) {
                    lastExtra = extra;
                    return event;
                }
            }
        }
        return null;
    }

    private int createAttachedVideo(Consumer<ShadowMediaPlayer.MediaInfo> media) {
        return createAttachedVideo(0, media);
    }

    /**
     * A video in a guest video view, its surface created as the window would (a SurfaceView's
     * holder, or for controls mode 1 a TextureView's texture); returns its handle.
     */
    private int createAttachedVideo(int controlsMode, Consumer<ShadowMediaPlayer.MediaInfo> media) {
        // A duration of 1,000 ms and a preparation delay of 0, adjustable by the caller before
        // registration.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1_000, 0);
        media.accept(info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source.substring("file://".length())), info);
        int viewId = host.viewCreate(sid, 3, "{}");
        host.viewAddChild(sid, 0, viewId);
        host.viewSetLayout(sid, viewId, 0, 0, 160, 90);
        int handle = host.videoCreate(sid, source, controlsMode);
        assertTrue(handle > 0);
        host.videoAttachToView(sid, handle, viewId);
        // Idling lets posted view work attach the VideoHostView before videoHosts searches for it.
        idle(0);
        List<VideoHostView> hosts = videoHosts();
        assertTrue("video host in the guest view", !hosts.isEmpty());
        // Views are added in order, so the last host found belongs to the video just created.
        VideoHostView video = hosts.get(hosts.size() - 1);
        if (video.contentView instanceof TextureView) {
            TextureView texture = (TextureView) video.contentView;
            // The texture listener is called directly with a new texture of the view's 160×90
            // size, as the window would call it.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 90);
            return handle;
        }
        SurfaceView surfaceView = (SurfaceView) video.contentView;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks that add or remove themselves cannot disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return handle;
    }

    /** The video hosts in the surface's views, in view order. */
    private List<VideoHostView> videoHosts() {
        List<VideoHostView> hosts = new ArrayList<>();
        // Relies on the surface root being the container's first child, with each guest view a
        // ViewGroup whose first child may be the video host.
        ViewGroup root = (ViewGroup) container.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            ViewGroup view = (ViewGroup) root.getChildAt(i);
            if (view.getChildCount() > 0 && view.getChildAt(0) instanceof VideoHostView) {
                hosts.add((VideoHostView) view.getChildAt(0));
            }
        }
        return hosts;
    }

    @Test
    public void playedVideoReportsReadyThenComplete() throws Exception {
        int handle = createAttachedVideo(info -> { });
        // Subscribes callback 31 to event kind 3 and 32 to kind 1, then control 0 starts playback.
        host.videoOnEvent(sid, handle, 3, 31);
        host.videoOnEvent(sid, handle, 1, 32);
        host.videoControl(sid, handle, 0, 0f);
        // Ready must arrive within 500 virtual ms. Completion is allowed 3,000 ms because the
        // media lasts 1,000 ms, and query 0 reads 1.0 in between.
        assertArrayEquals(new int[]{31, -1, -1}, awaitCallback(31, 500));
        assertEquals(1.0f, host.videoQuery(sid, handle, 0), 0.001f);
        assertArrayEquals(new int[]{32, -1, -1}, awaitCallback(32, 3_000));
        // A stopped video plays again at once, with no error on the way.
        host.videoOnEvent(sid, handle, 0, 40);
        host.videoControl(sid, handle, 2, 0f);
        host.videoControl(sid, handle, 0, 0f);
        assertNull(awaitCallback(40, 500));
        assertTrue(((SurfaceSlotListener) videoHosts().get(0).surfaceListener).slot.player.isPlaying());
    }

    @Test
    public void controlsSeekMuteAndLoopThePlayer() throws Exception {
        int handle = createAttachedVideo(info -> { });
        host.videoOnEvent(sid, handle, 3, 31);
        host.videoOnEvent(sid, handle, 1, 32);
        // Control 6 with 1 is set before playback starts; the test expects no completion within
        // 3,000 ms of a 1,000 ms clip.
        host.videoControl(sid, handle, 6, 1f);
        host.videoControl(sid, handle, 0, 0f);
        assertArrayEquals(new int[]{31, -1, -1}, awaitCallback(31, 500));
        host.videoControl(sid, handle, 3, 0.5f);
        // Control 5 with 1 brings the left volume to 0, and control 3 with 0.5 is read back as 0.5
        // by query 1.
        host.videoControl(sid, handle, 5, 1f);
        idle(0);
        assertEquals(0.5f, host.videoQuery(sid, handle, 1), 0.01f);
        MediaPlayer player = ((SurfaceSlotListener) videoHosts().get(0).surfaceListener).slot.player;
        assertEquals(0f, ((ShadowMediaPlayer) Shadow.extract(player)).getLeftVolume(), 0f);
        // Audio focus coming back keeps the muted video muted.
        Field videos = HostAPIImpl.class.getDeclaredField("mVideoPlayer");
        videos.setAccessible(true);
        ((VideoPlaybackManager) videos.get(host)).audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0f, ((ShadowMediaPlayer) Shadow.extract(player)).getLeftVolume(), 0f);
        assertNull("a looping video does not complete", awaitCallback(32, 3_000));
    }

    @Test
    public void textureVideoGetsItsSurfaceAndPlays() throws Exception {
        // Controls mode 1 gives the host a TextureView, so the surface arrives through the texture
        // listener rather than a SurfaceHolder.
        int handle = createAttachedVideo(1, info -> { });
        host.videoOnEvent(sid, handle, 1, 32);
        host.videoControl(sid, handle, 0, 0f);
        assertArrayEquals(new int[]{32, -1, -1}, awaitCallback(32, 3_000));
    }

    @Test
    public void gamePauseHoldsPlaybackUntilResume() throws Exception {
        int handle = createAttachedVideo(info -> { });
        host.videoOnEvent(sid, handle, 1, 32);
        host.videoControl(sid, handle, 0, 0f);
        idle(300);
        MediaPlayer player = ((SurfaceSlotListener) videoHosts().get(0).surfaceListener).slot.player;
        assertTrue(player.isPlaying());
        // After pause, 2,000 virtual ms pass without completion even though the clip is 1,000 ms
        // long, and the player is stopped; resume lets it finish.
        game.pause();
        assertNull(awaitCallback(32, 2_000));
        assertFalse(player.isPlaying());
        game.resume();
        assertArrayEquals(new int[]{32, -1, -1}, awaitCallback(32, 3_000));
    }

    @Test
    public void failingSourceReportsErrorWithItsCodeAfterRetries() throws Exception {
        // The shadow player raises MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO 100 ms into
        // playback.
        int handle = createAttachedVideo(info -> info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        host.videoOnEvent(sid, handle, 0, 40);
        host.videoOnEvent(sid, handle, 2, 42);
        host.videoControl(sid, handle, 0, 0f);
        // Callback 40 fires once for each of three retries, then 42 fires once with a JSON payload
        // whose code is the error's what value.
        for (int retry = 1; retry <= 3; retry++) {
            assertArrayEquals("retry " + retry, new int[]{40, -1, -1}, awaitCallback(40, 5_000));
        }
        assertArrayEquals(new int[]{42, -1, -1}, awaitCallback(42, 5_000));
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, new JSONObject((String) lastExtra).getInt("code"));
    }

    @Test
    public void surfaceDestroyReleasesItsPlayersAndViews() throws Exception {
        int first = createAttachedVideo(info -> { });
        int second = createAttachedVideo(info -> { });
        idle(100);
        List<MediaPlayer> players = new ArrayList<>();
        List<VideoHostView> hosts = videoHosts();
        for (VideoHostView video : hosts) {
            players.add(((SurfaceSlotListener) video.surfaceListener).slot.player);
        }
        assertEquals(2, players.size());
        assertEquals(1.0f, host.videoQuery(sid, second, 0), 0.001f);

        // surfaceDestroy returns 0. The empty task is submitted after the releases and awaited for
        // up to 5 s before the players are checked.
        assertEquals(0, host.surfaceDestroy(sid));
        idle(0);
        VideoPlaybackManager.RELEASE_EXECUTOR.submit(() -> { }).get(5, TimeUnit.SECONDS);

        for (VideoHostView video : hosts) {
            assertNull(video.getParent());
        }
        // After destroy, query 0 on the first handle returns 0, and each former video host has
        // been detached from its parent.
        assertEquals(0f, host.videoQuery(sid, first, 0), 0f);
        MediaPlayerPool pool = MediaPlayerPool.getInstance();
        for (MediaPlayer player : players) {
            ShadowMediaPlayer.State state = ((ShadowMediaPlayer) Shadow.extract(player)).getState();
            // Every player ends reset (IDLE) or released (END) and is absent from the pool's
            // active set, which is read only under pool.lock.
            assertTrue(state.toString(), state == ShadowMediaPlayer.State.IDLE || state == ShadowMediaPlayer.State.END);
            synchronized (pool.lock) {
                assertTrue(!pool.activePlayers.contains(player));
            }
        }
    }
}
