package com.tapsdk.tapad.internal.runtime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;
import com.tapsdk.tapad.internal.runtime.plugin.OverlayColorParser;
import com.tapsdk.tapad.internal.runtime.plugin.PluginOverlay;
import com.tapsdk.tapad.internal.runtime.plugin.PluginPopup;
import com.tapsdk.tapad.internal.runtime.plugin.PluginViewListener;
import com.tapsdk.tapad.internal.runtime.plugin.PluginViewManager;
import com.tapsdk.tapad.internal.runtime.plugin.PluginViewState;
import com.tapsdk.tapad.internal.runtime.plugin.PluginViewStyle;
import com.tapsdk.tapad.internal.runtime.plugin.ViewVisibilityWatcher;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PluginStubLauncher;
import com.tapsdk.tapad.internal.runtime.shake.ShakeManager;
import com.tapsdk.tapad.internal.runtime.storage.StorageFallback;
import com.tapsdk.tapad.internal.shortcut.BitmapIconFallback;
import com.tapsdk.tapad.internal.shortcut.ResourceIconFallback;
import com.tapsdk.tapad.internal.shortcut.ShortcutCancelable;
import com.tapsdk.tapad.internal.shortcut.ShortcutIconFallback;
import com.tapsdk.tapad.internal.shortcut.ShortcutManagerHelper;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinRequest;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinResult;
import com.tapsdk.tapad.internal.shortcut.ShortcutSource;
import com.tapsdk.tapad.internal.shortcut.ShortcutTimeout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostAPIImpl {
    private static final String TAG = "HostAPI";
    private static final long VIEW_QUERY_CACHE_TTL_MS = 16L;
    
    private final Context mContext;
    private final InstanceRegistry mSurfaceSessions;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final VideoPlaybackManager mVideoPlayer;
    
    private final SparseArray<AdSurfaceBinding> mAdSurfaceBindings = new SparseArray<>();
    private final Object mVideoOwnerLock = new Object();
    private final SparseArray<VideoOwner> mVideoOwnersByHandle = new SparseArray<>();

    private final Object mShortcutIconTargetLock = new Object();
    private final List<com.tapsdk.tapad.internal.runtime.image.ImageTarget> mShortcutIconTargets = new ArrayList<>();

    private final Object mShortcutPinSessionLock = new Object();
    private final List<ShortcutPinSession> mShortcutPinSessions = new ArrayList<>();

    private final HttpClientHost mHttpClient;

    private final CallbackRegistry mCallbackRegistry;
    private volatile Set<String> mPreviewHttpAllowedHosts = Collections.emptySet();

    private final com.tapsdk.tapad.internal.runtime.download.DownloadHost mDownloadHost;
    private final com.tapsdk.tapad.internal.runtime.install.InstallHost mInstallHost;
    private final com.tapsdk.tapad.internal.platform.EnvironmentHost mEnvironmentHost;
    private final Runnable mPrivacyChanged;

    private static final int NAV_OPEN_URL = 0;
    private static final int NAV_OPEN_APP_STORE = 1;
    private static final int NAV_OPEN_DEEP_LINK = 2;
    private static final int NAV_OPEN_APP = 4;
    private static final int NAV_IS_INSTALLED = 5;
    private static final int NAV_OPEN_AD_INTERACTION = 6;
    private static final int NAV_SHOW_TOAST = 7;
    private static final int NAV_GET_FEATURE_FLAG_I32 = 8;
    private static final int NAV_OPEN_MINI_PROGRAM = 9;
    private static final int NAV_PIN_SHORTCUT = 10;

    private static final int SHORTCUT_PIN_ATTEMPT = 1;
    private static final String SHORTCUT_ERROR_CANNOT_CREATE = "Shortcut cannot be created.";
    private static final String SHORTCUT_ERROR_PIN_NOT_COMPLETED = "Shortcut pinning was not completed.";
    private static final long SHORTCUT_FOCUS_FALLBACK_DELAY_MS = 1500L;

    static final int DOWNLOAD_POLICY_REJECTED = -2;
    private static final String DOWNLOAD_EXECUTION_PLAN_FIELD = "downloadExecutionPlan";
    private static final int DOWNLOAD_EXECUTION_PLAN_VERSION = 1;
    private static final int MAX_ADVANCED_DOWNLOAD_CONFIG_CHARS = 512 * 1024;
    private static final int NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS = 30_000;
    private static final int NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS = 60_000;
    private static final long APK_RELATIVE_EXPIRY_CUTOFF_SECONDS = 946_656_000L;

    // 0 = performHapticFeedback, 1 = optional Vibrator fallback, 2 = cancel fallback.
    private static final int HAPTIC_FEEDBACK = 0;
    private static final int HAPTIC_VIBRATE = 1;
    private static final int HAPTIC_VIBRATE_CANCEL = 2;
    
    // Shake sub-ops
    private static final int SHAKE_CONFIG = 0;
    private static final int SHAKE_START = 1;
    private static final int SHAKE_STOP = 2;
    private static final int SHAKE_RESET = 3;
    private static final int SHAKE_IS_ACTIVE = 4;

    // Progress payload values sent when playback is retried.
    private static final int VIDEO_RETRY_PROGRESS_SENTINEL = -1;
    private int mNextOverlayId = 1;

    private Vibrator mHapticVibrator;
    private Runnable mHapticCancelRunnable;
    private ShakeManager mShakeManager;

    private static boolean isRuntimeAffineInstanceCallback(String name) {
        return "onAdnPlatformEffects".equals(name);
    }

    public void pauseAllVideos() {
        mMainHandler.post(mVideoPlayer::onHostPause);
    }

    public void resumeAllVideos() {
        mMainHandler.post(mVideoPlayer::onHostResume);
    }

    public void release() {
        PrivacyConfig.listeners.remove(mPrivacyChanged);
        assetRuntimeShutdown();
        mVideoPlayer.releaseAll();
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.clear();
        }
        clearViewQueryCache();
        mHttpClient.shutdown();
        com.tapsdk.tapad.internal.runtime.install.InstallHost installHost = mInstallHost;
        for (int i = installHost.receivers.size() - 1; i >= 0; i--) {
            BroadcastReceiver receiver = installHost.receivers.valueAt(i);
            if (receiver != null) {
                try {
                    installHost.context.unregisterReceiver(receiver);
                } catch (Throwable ignored) {}
            }
        }
        installHost.receivers.clear();
        com.tapsdk.tapad.internal.platform.EnvironmentHost environmentHost = mEnvironmentHost;
        environmentHost.released = true;
        PrivacyConfig.listeners.remove(environmentHost.privacyListener);
        environmentHost.shutdown();
        cancelHapticVibration();
        clearPendingShortcutIconLoads();
        cancelShortcutPinSessions();
        ShakeManager manager = mShakeManager;
        if (manager != null) {
            mShakeManager = null;
            runOnMainSync(() -> {
                manager.stop();
                return Boolean.TRUE;
            });
        }
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.clear();
        }
        mNextOverlayId = 1;
    }

    public float videoQuery(int surfaceId, int handle, int property) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, handle);
        if (owner == null) {
            return 0;
        }
        Float result = runOnMainSync(() -> {
            if (!isVideoOwnerAlive(owner, handle)) {
                return 0f;
            }
            switch (property) {
                case 0:
                    return mVideoPlayer.getDuration(handle);
                case 1: {
                    VideoPlaybackManager manager = mVideoPlayer;
                    synchronized (manager.players) {
                        BundleSlot state = manager.players.get(handle);
                        if (state == null || !state.prepared || state.errored || state.released) {
                            return 0f;
                        }
                        try {
                            return state.player.getCurrentPosition() / 1000f;
                        } catch (Exception ignored) {
                            return 0f;
                        }
                    }
                }
                case 2:
                    return mVideoPlayer.getVideoWidth(handle);
                case 3:
                    return mVideoPlayer.getVideoHeight(handle);
                default:
                    return 0f;
            }
        });
        return result != null ? result : 0f;
    }

    public int capability(int id, String name) {
        switch (id) {
            case 1: {
                return hostFeatureBitset();
            }
            case 2: {
                return 0;
            }
            case 10: {
                return 1;
            }
            case 11: {
                return hasPermission(Manifest.permission.VIBRATE) ? 1 : 0;
            }
            case 12: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return 1;
                return hasPermission(Manifest.permission.POST_NOTIFICATIONS) ? 1 : 0;
            }
            case 13: {
                return 1;
            }
            case 14: {
                return 1;
            }
            case 15: {
                return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) ? 1 : 0;
            }
            case 16: {
                return 1;
            }
            case 17: {
                int installState = com.tapsdk.tapad.internal.install.InstallStatusReader.readState(mInstallHost.context);
                return (installState == 1 || installState == 2) ? 1 : 0;
            }
            case 18: {
                return 1;
            }
            case 19: {
                return Build.VERSION.SDK_INT;
            }
            case 20: {
                return 1;
            }
        }
        return -1;
    }

    private boolean hasPermission(String permission) {
        try {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean configurePreviewHttpAllowedHosts(List<String> ignored) {
        return false;
    }

    public int httpRequest(int acceptFlags, String url, String method, byte[] body, int id) {
        Set<String> allowedHosts = mPreviewHttpAllowedHosts;
        if (!allowedHosts.isEmpty()) {
            HttpUrl parsedUrl = HttpUrl.parse(url);
            String host = parsedUrl == null ? "" : parsedUrl.host().toLowerCase(Locale.US);
            if (parsedUrl == null || !"https".equals(parsedUrl.scheme()) || !allowedHosts.contains(host)) {
                dispatchHttpResponse(id, 6, 0, "", new byte[0]);
                return id;
            }
        }
        mHttpClient.enqueue(id, url, method, body, acceptFlags);
        return id;
    }

    public int httpCancel(int requestId) {
        HttpClientHost httpClient = mHttpClient;
        PendingHttpCall pendingCall;
        OkHttpClient client;
        synchronized (httpClient.lock) {
            pendingCall = httpClient.pendingCalls.remove(requestId);
            if (pendingCall == null) {
                return 0;
            }
            client = httpClient.clientFor(pendingCall.clientKey);
        }
        pendingCall.trace.end("core_cancel");
        pendingCall.call.cancel();
        httpClient.releaseProfile(pendingCall.clientKey);
        httpClient.releaseClient(client);
        return 1;
    }

    final void dispatchHttpResponse(int requestId, int resultCode, int statusCode, String message, byte[] body) {
        if (requestId <= 0) {
            return;
        }
        DirichletRuntime.getInstance().deliverHttpResponse(requestId, resultCode, statusCode,
                message == null ? "" : message, body == null ? new byte[0] : body);
    }

    private void initHttpClient() {
        mHttpClient.responseCallback = new HostHttpCallback(this);
    }

    public void videoAttachToView(int surfaceId, int handle, int viewId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        mMainHandler.post(() -> attachVideo(handle, viewId, snapshot));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachVideo(int handle, int viewId, RendererSnapshot snapshot) {
        if (!isRendererAlive(snapshot)) {
            return;
        }
        SurfaceRenderer surfaceRenderer = snapshot.renderer;
        if (!isVideoOwnedBySnapshot(handle, snapshot)) {
            return;
        }
        PluginViewManager renderer = (PluginViewManager) surfaceRenderer;
        View view = renderer.views.get(viewId);
        VideoHostView videoView = null;
        VideoPlaybackManager videoPlayer = mVideoPlayer;
        synchronized (videoPlayer.players) {
            BundleSlot state = videoPlayer.players.get(handle);
            if (state != null && !state.released) {
                videoView = state.host;
            }
        }
        if (!(view instanceof ViewGroup) || null == videoView) {
            destroyVideoForRenderer(handle, surfaceRenderer);
            return;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        View.OnTouchListener videoTouchListener = null;
        View.OnClickListener videoClickListener = null;
        boolean videoClickable = false;

        if (view.isClickable()) {
            final float density = view.getResources().getDisplayMetrics().density;
            videoTouchListener = (v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mLastTouchXDp10 = (int) ((( event.getX() + v.getLeft()) / density) * 10);
                    mLastTouchYDp10 = (int) ((( event.getY() + v.getTop()) / density) * 10);
                }
                return false;
            };
            videoClickListener = v -> view.performClick();
            videoClickable = true;
        }

        final Runnable finalDetach = () -> destroyVideoForRenderer(handle, surfaceRenderer);
        View old = renderer.views.get(viewId);
        if (!(old instanceof ViewGroup)) {
            destroyVideoForRenderer(handle, surfaceRenderer);
            return;
        }
        ViewGroup container = (ViewGroup) old;
        int existingViewId = -1;
        for (int i = 0; i < renderer.viewStates.size(); i++) {
            PluginViewState candidate = renderer.viewStates.valueAt(i);
            if (candidate != null && candidate.videoHandle == handle) {
                existingViewId = renderer.viewStates.keyAt(i);
                break;
            }
        }
        if (existingViewId == viewId) {
            PluginViewState existing = renderer.viewStates.get(viewId);
            videoView.setOnTouchListener(videoTouchListener);
            videoView.setOnClickListener(videoClickListener);
            videoView.setClickable(videoClickable);
            if (videoView.getParent() != container) {
                if (videoView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) videoView.getParent()).removeView(videoView);
                }
                container.addView(videoView, 0, lp);
            } else {
                videoView.setLayoutParams(lp);
            }
            if (existing != null) {
                existing.videoView = videoView;
                existing.detachAction = finalDetach;
                existing.videoClickable = videoClickable;
                if (videoClickable) {
                    container.setClickable(false);
                } else {
                    container.setClickable(existing.containerClickable);
                }
            }
            return;
        }

        if (existingViewId >= 0) {
            renderer.releaseHostedVideo(existingViewId, false);
        }
        renderer.releaseHostedVideo(viewId, true);

        if (videoView.getParent() instanceof ViewGroup)
            ((ViewGroup) videoView.getParent()).removeView(videoView);

        videoView.setOnTouchListener(videoTouchListener);
        videoView.setOnClickListener(videoClickListener);
        videoView.setClickable(videoClickable);
        container.addView(videoView, 0, lp);

        PluginViewState state = new PluginViewState();
        state.videoHandle = handle;
        state.videoView = videoView;
        state.detachAction = finalDetach;
        state.videoClickable = videoClickable;
        state.containerClickable = container.isClickable();
        renderer.viewStates.put(viewId, state);

        if (videoClickable) {
            container.setClickable(false);
        }
    }

    private void destroyVideoForRenderer(int videoHandle, SurfaceRenderer renderer) {
        Runnable task = () -> {
            if (!removeVideoOwnerIfMatchesRenderer(videoHandle, renderer)) {
                return;
            }
            destroyVideoHandleNow(videoHandle);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }

    private void destroyVideoHandleAndDetachView(int videoHandle, SurfaceRenderer renderer) {
        destroyVideoHandleNow(videoHandle);
        if (renderer != null) {
            PluginViewManager manager = (PluginViewManager) renderer;
            int existingViewId = -1;
            for (int i = 0; i < manager.viewStates.size(); i++) {
                PluginViewState candidate = manager.viewStates.valueAt(i);
                if (candidate != null && candidate.videoHandle == videoHandle) {
                    existingViewId = manager.viewStates.keyAt(i);
                    break;
                }
            }
            if (existingViewId >= 0) {
                manager.releaseHostedVideo(existingViewId, false);
            }
        }
    }

    private void destroyVideoHandleNow(int videoHandle) {
        VideoPlaybackManager player = mVideoPlayer;
        BundleSlot state;
        synchronized (player.players) {
            state = player.players.get(videoHandle);
            if (state != null) {
                player.players.remove(videoHandle);
            }
        }
        if (state != null) {
            player.releaseInternal(state);
            com.tapsdk.tapad.internal.video.MediaPlayerPool.getInstance().snapshot().toString();
        }
        mCallbackRegistry.clearCallbacks(videoHandle);
    }

    public void videoControl(int surfaceId, int handle, int op, float param) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, handle);
        if (owner == null) {
            return;
        }
        mMainHandler.post(() -> {
            if (!isVideoOwnerAlive(owner, handle)) {
                return;
            }
            switch (op) {
                case 0:
                    mVideoPlayer.play(handle);
                    break;
                case 1:
                    mVideoPlayer.pause(handle);
                    break;
                case 2:
                    mVideoPlayer.stop(handle);
                    break;
                case 3:
                    mVideoPlayer.seekTo(param, handle);
                    break;
                case 4:
                    mVideoPlayer.setVolume(param, handle);
                    break;
                case 5:
                    mVideoPlayer.setVolume(param > 0.5f ? 0.0f : 1.0f, handle);
                    break;
                case 6: {
                    VideoPlaybackManager player = mVideoPlayer;
                    boolean looping = param > 0.5f;
                    synchronized (player.players) {
                        BundleSlot state = player.players.get(handle);
                        if (state != null && !state.released) {
                            state.looping = looping;
                        }
                    }
                    break;
                }
            }
        });
    }

    public void videoOnEvent(int surfaceId, int handle, int eventType, int callbackId) {
        if (videoOwnerForSurface(surfaceId, handle) == null) {
            return;
        }
        VideoEvent videoEvent;
        switch (eventType) {
            case 0:
                videoEvent = VideoEvent.VIDEO_PROGRESS;
                break;
            case 1:
                videoEvent = VideoEvent.VIDEO_COMPLETE;
                break;
            case 2:
                videoEvent = VideoEvent.VIDEO_ERROR;
                break;
            case 3:
                videoEvent = VideoEvent.VIDEO_READY;
                break;
            case 4:
                videoEvent = VideoEvent.VIDEO_FIRST_FRAME;
                break;
            case 5:
                videoEvent = VideoEvent.VIDEO_SIZE_CHANGED;
                break;
            default:
                return;
        }

        CallbackRegistry registry = mCallbackRegistry;
        synchronized (registry.lock) {
            VideoCallbackSet callbacks = registry.callbacksByHandle.get(handle);
            if (callbacks == null) {
                callbacks = new VideoCallbackSet();
                registry.callbacksByHandle.put(handle, callbacks);
            }
            callbacks.callbackIds.put(videoEvent, callbackId);
        }

        if (videoEvent == VideoEvent.VIDEO_SIZE_CHANGED) {
            int width = (int) mVideoPlayer.getVideoWidth(handle);
            int height = (int) mVideoPlayer.getVideoHeight(handle);
            if (width > 0 && height > 0) {
                DirichletRuntime.getInstance().dispatchEvent(1, new int[]{callbackId, width, height}, null);
            }
        }
    }

    public int videoCreate(int surfaceId, String source, int controlsMode) {
        if (mVideoPlayer == null) {
            return -1;
        }

        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return -1;
        }
        
        int videoHandle = mVideoPlayer.idSequence.getAndIncrement();
        boolean useTextureView = controlsMode == 1;
        setVideoOwner(videoHandle, snapshot);

        mMainHandler.post(() -> {
            if (!isRendererAlive(snapshot)) {
                removeVideoOwnerIfMatches(videoHandle, snapshot);
                mCallbackRegistry.clearCallbacks(videoHandle);
                return;
            }
            VideoPlaybackManager player = mVideoPlayer;
            BundleSlot state = new BundleSlot();
            state.dataSource = source;
            state.textureView = useTextureView;
            state.host = new VideoHostView(player.context, useTextureView);

            if (useTextureView) {
                state.host.captureFrameBackground();
            }

            state.player = com.tapsdk.tapad.internal.video.MediaPlayerPool.getInstance().acquire();
            if (state.player == null) {
                state.player = new MediaPlayer();
            }

            state.player.setVolume(1.0f, 1.0f);

            player.bindListeners(state, videoHandle);

            state.host.setSurfaceListener(new SurfaceSlotListener(videoHandle, state, player));

            synchronized (player.players) {
                player.players.put(videoHandle, state);
            }
        });
        
        return videoHandle;
    }

    public void videoDestroy(int surfaceId, int handle) {
        VideoOwner owner = removeVideoOwnerForSurface(surfaceId, handle);
        mMainHandler.post(() -> {
            if (owner != null) {
                destroyVideoHandleAndDetachView(handle, owner.renderer);
            }
        });
    }

    private void setVideoOwner(int videoHandle, RendererSnapshot snapshot) {
        if (videoHandle < 0 || snapshot == null) {
            return;
        }
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.put(videoHandle, new VideoOwner(snapshot.surfaceId, snapshot.renderer));
        }
    }

    private VideoOwner videoOwnerForSurface(int surfaceId, int videoHandle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (matchesSurface(owner, surfaceId)) {
                return owner;
            }
        }
        return null;
    }

    private VideoOwner removeVideoOwnerForSurface(int surfaceId, int videoHandle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (matchesSurface(owner, surfaceId)) {
                mVideoOwnersByHandle.remove(videoHandle);
                return owner;
            }
        }
        return null;
    }

    private boolean isVideoOwnedBySnapshot(int videoHandle, RendererSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            return owner != null && owner.surfaceId == snapshot.surfaceId && owner.renderer == snapshot.renderer;
        }
    }

    private boolean isVideoOwnerAlive(int videoHandle) {
        VideoOwner owner;
        synchronized (mVideoOwnerLock) {
            owner = mVideoOwnersByHandle.get(videoHandle);
        }
        return isVideoOwnerAlive(owner, videoHandle);
    }

    private boolean isVideoOwnerAlive(VideoOwner owner, int videoHandle) {
        if (owner == null) {
            return false;
        }
        synchronized (mVideoOwnerLock) {
            if (mVideoOwnersByHandle.get(videoHandle) != owner) {
                return false;
            }
        }
        RuntimeInstance session = mSurfaceSessions.getOpenInstance(owner.surfaceId);
        SurfaceRenderer renderer = session != null ? session.renderer() : null;
        return renderer == owner.renderer;
    }

    private boolean matchesSurface(VideoOwner owner, int surfaceId) {
        return owner != null && surfaceId >= 0 && owner.surfaceId == surfaceId;
    }

    private void initVideoPlayer() {
        mVideoPlayer.progressListener = (vh, cur, dur) -> {
            if (!isVideoOwnerAlive(vh)) {
                return;
            }
            Integer cbId = mCallbackRegistry.findCallback(vh, VideoEvent.VIDEO_PROGRESS);
            if (cbId != null) {
                DirichletRuntime.getInstance().dispatchEvent(1, new int[]{cbId, (int) (cur * 1000f), (int) (dur * 1000f)}, null);
            }
        };

        mVideoPlayer.completionListener = vh -> {
            if (!isVideoOwnerAlive(vh)) {
                return;
            }
            triggerRegisteredCallback(vh, VideoEvent.VIDEO_COMPLETE, videoCallbackPayload(vh, null));
        };

        mVideoPlayer.errorListener = (vh, code, msg) -> {
            if (!isVideoOwnerAlive(vh)) {
                return;
            }
            triggerRegisteredCallback(vh, VideoEvent.VIDEO_ERROR, videoCallbackPayload(vh, code));
        };

        mVideoPlayer.warningListener = (vh, attempt, reason) -> {
            if (!isVideoOwnerAlive(vh)) {
                return;
            }
            Integer cbId = mCallbackRegistry.findCallback(vh, VideoEvent.VIDEO_PROGRESS);
            if (cbId != null) {
                DirichletRuntime.getInstance().dispatchEvent(1, new int[]{cbId, VIDEO_RETRY_PROGRESS_SENTINEL, VIDEO_RETRY_PROGRESS_SENTINEL}, null);
            }
        };

        mVideoPlayer.preparedListener = vh -> {
            if (!isVideoOwnerAlive(vh)) {
                return;
            }
            triggerRegisteredCallback(vh, VideoEvent.VIDEO_READY, videoCallbackPayload(vh, null));
        };

        mVideoPlayer.videoSizeListener = (vh, width, height) -> {
            if (!isVideoOwnerAlive(vh)) {
                return;
            }
            Integer cbId = mCallbackRegistry.findCallback(vh, VideoEvent.VIDEO_SIZE_CHANGED);
            if (cbId != null) {
                DirichletRuntime.getInstance().dispatchEvent(1, new int[]{cbId, width, height}, null);
            }
        };

        mVideoPlayer.renderStartListener = handle -> {
            if (!isVideoOwnerAlive(handle)) {
                return;
            }
            triggerRegisteredCallback(handle, VideoEvent.VIDEO_FIRST_FRAME, videoCallbackPayload(handle, null));
        };
    }

    private void triggerRegisteredCallback(int vh, VideoEvent videoEvent, String payload) {
        Integer cbId = mCallbackRegistry.findCallback(vh, videoEvent);
        if (cbId != null) {
            DirichletRuntime.getInstance().dispatchEvent(1, new int[]{cbId, -1, -1}, payload);
        }
    }

    private static String videoCallbackPayload(int videoHandle, Integer errorCode) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("handle", videoHandle);
            if (errorCode != null) payload.put("code", errorCode);
        } catch (JSONException ignored) {
            return "{}";
        }
        return payload.toString();
    }

    public int download(int action, String url, int flags) {
        switch (action) {
            case 0: {
                com.tapsdk.tapad.internal.runtime.download.DownloadHost downloadHost = mDownloadHost;
                com.tapsdk.tapad.internal.runtime.download.DownloadSpec spec =
                        new com.tapsdk.tapad.internal.runtime.download.DownloadSpec();
                com.tapsdk.tapad.internal.runtime.download.DownloadObserver observer = runtimeDownloadObserver(0);
                try {
                    com.tapsdk.tapad.internal.runtime.download.DownloadRequest request =
                            new com.tapsdk.tapad.internal.runtime.download.DownloadRequest().addUrl(url, Long.MAX_VALUE);
                    request.saveDir = downloadHost.downloadDir.getAbsolutePath();
                    return downloadHost.start(request.build(), flags, spec, observer);
                } catch (RuntimeException e) {
                    return -1;
                }
            }
            case 1: return downloadStartAdvanced(url, flags);
            case 2: mDownloadHost.pause(flags); return 0;
            case 3: mDownloadHost.resume(flags); return 0;
            case 4: mDownloadHost.cancel(flags); return 0;
            default: return -1;
        }
    }

    private int downloadStartAdvanced(String json, int callerFlags) {
        if (json == null || json.length() > MAX_ADVANCED_DOWNLOAD_CONFIG_CHARS) {
            return -1;
        }
        try {
            JSONObject config = new JSONObject(json);
            AdvancedDownloadConfig downloadUrls = normalizeAdvancedDownloadUrls(config);
            if (!hasSafeAdvancedDownloadFileName(config)) {
                return -1;
            }
            int completionToken = parseDownloadCompletionToken(config);

            com.tapsdk.tapad.internal.runtime.download.DownloadRequest request =
                    new com.tapsdk.tapad.internal.runtime.download.DownloadRequest();
            request.saveDir = mDownloadHost.downloadDir.getAbsolutePath();
            for (int index = 0; index < downloadUrls.urls.size(); index++) {
                request.addUrl(downloadUrls.urls.get(index), downloadUrls.expiries.get(index));
            }

            if (downloadUrls.hasUrlList) {
                request.resumable = false;
            }
            if (config.has("fileName")) request.fileName = config.getString("fileName");
            if (config.has("md5")) request.md5 = config.getString("md5");
            if (config.has("expectedSize")) request.expectedSize = config.getLong("expectedSize");
            if (config.has("apkVerifyType")) request.apkVerifyType = config.getInt("apkVerifyType");
            if (config.has("resumable") && !downloadUrls.hasUrlList) request.resumable = config.getBoolean("resumable");
            if (config.has("connectTimeout")) {
                request.connectTimeoutMs = config.getInt("connectTimeout");
            }
            if (config.has("readTimeout")) {
                request.readTimeoutMs = config.getInt("readTimeout");
            }
            if (config.has("maxRetries")) request.maxRetries = config.getInt("maxRetries");
            if (config.has("headers")) {
                JSONObject h = config.getJSONObject("headers");
                Iterator<String> it = h.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String val = h.getString(key);
                    if (request.headers == null) request.headers = new HashMap<>();
                    List<String> values = request.headers.get(key);
                    if (values == null) {
                        values = new ArrayList<>();
                        request.headers.put(key, values);
                    }
                    values.add(val);
                }
            }
            if (downloadUrls.negotiated) {
                request.connectTimeoutMs = boundedPositiveTimeout(
                        config.optInt("connectTimeout", NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS);
                request.readTimeoutMs = boundedPositiveTimeout(
                        config.optInt("readTimeout", NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS);
            }

            String dialogTitle = config.optString("title", "\u4e0b\u8f7d\u4e2d");
            String iconUrl = config.optString("iconUrl", "");
            com.tapsdk.tapad.internal.runtime.download.DownloadSpec dialogConfig =
                    new com.tapsdk.tapad.internal.runtime.download.DownloadSpec(dialogTitle, iconUrl);

            int rc = mDownloadHost.start(request.build(), callerFlags, dialogConfig,
                    runtimeDownloadObserver(completionToken));
            reportDownloadInteractionSafely(config, rc);
            return rc;
        } catch (DownloadPlanException ignored) {
            return DOWNLOAD_POLICY_REJECTED;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static int boundedPositiveTimeout(int requested, int maxMillis) {
        return requested > 0 ? Math.min(requested, maxMillis) : maxMillis;
    }

    private boolean hasSafeAdvancedDownloadFileName(JSONObject config) {
        try {
            String fileName = config.has("fileName") ? config.get("fileName") instanceof String
                    ? (String) config.get("fileName") : null : null;
            if (config.has("fileName") && fileName == null) {
                return false;
            }
            if (TextUtils.isEmpty(fileName)) {
                String firstUrl = null;
                if (config.has("urls")) {
                    JSONArray urls = config.getJSONArray("urls");
                    if (urls.length() > 0) {
                        firstUrl = urls.getString(0);
                    }
                } else if (config.has("url")) {
                    firstUrl = config.getString("url");
                }
                if (TextUtils.isEmpty(firstUrl)) {
                    return true;
                }
                fileName = com.tapsdk.tapad.internal.runtime.download.DownloadPaths.fileNameFromUrl(firstUrl);
            }
            if (fileName.contains("/") || fileName.contains("\\")
                    || fileName.contains("\u0000")
                    || ".".equals(fileName) || "..".equals(fileName)) {
                return false;
            }
            File parent = mDownloadHost.downloadDir.getCanonicalFile();
            File outFile = new File(parent, fileName).getCanonicalFile();
            return parent.equals(outFile.getParentFile())
                    && fileName.equals(outFile.getName());
        } catch (Exception ignored) {
            return false;
        }
    }

    public int navigate(int command, String data, String extra) {
        int result;
        switch (command) {
            case NAV_OPEN_URL:
                result = openUrl(data) ? 1 : 0;
                break;
            case NAV_OPEN_APP_STORE:
                result = openAppStore(data) ? 1 : 0;
                break;
            case NAV_OPEN_DEEP_LINK:
                result = openDeepLink(data, extra) ? 1 : 0;
                break;
            case NAV_OPEN_APP:
                result = openApp(data) ? 1 : 0;
                break;
            case NAV_OPEN_MINI_PROGRAM:
                result = openMiniProgram(data) ? 1 : 0;
                break;
            case NAV_PIN_SHORTCUT:
                return pinShortcut(data, extra);
            case NAV_IS_INSTALLED:
                return isPackageInstalled(data) ? 1 : 0;
            case NAV_GET_FEATURE_FLAG_I32:
                try {
                    return Integer.parseInt(extra);
                } catch (Throwable ignored) {
                    return 0;
                }
            case NAV_SHOW_TOAST:
                return showToast(data) ? 1 : 0;
            default:
                result = -1;
                break;
        }
        dispatchInteractionOpenResult(extra, result);
        return result;
    }

    private void dispatchInteractionOpenResult(String payload, int openResult) {
        InteractionOwner owner = extractInteractionOwner(payload);
        if (owner.sessionId <= 0) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        int action = openResult > 0 ? 0 : 1;
        int code = openResult > 0 ? 1 : openResult;
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            runtime.dispatchEvent(16, new int[]{
                    action,
                    owner.sessionId,
                    code,
                    owner.instanceId,
                    owner.surfaceId
            }, null);
            return;
        }
        runtime.dispatchEvent(16, new int[]{action, owner.sessionId, code}, null);
    }

    private boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return mContext.getPackageManager().getLaunchIntentForPackage(packageName) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public int install(int action, int fd, String pkg, String name) {
        return mInstallHost.handle(action, fd, pkg);
    }

    public int haptic(int op, String payload, int flags) {
        switch (op) {
            case HAPTIC_FEEDBACK:
                return performHapticFeedback(payload) ? 1 : 0;
            case HAPTIC_VIBRATE:
                return startOptionalVibration(payload) ? 1 : 0;
            case HAPTIC_VIBRATE_CANCEL:
                cancelHapticVibration();
                return 0;
        }
        return -1;
    }

    private boolean performHapticFeedback(String payload) {
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            int surfaceId = json.optInt("surface_id", -1);
            int viewId = json.optInt("handle", -1);
            int delayMs = Math.max(0, json.optInt("delay_ms", 0));
            int feedbackType = json.optInt("feedback", HapticFeedbackConstants.KEYBOARD_TAP);
            RendererSnapshot snapshot = rendererSnapshot(surfaceId);
            if (snapshot == null || viewId < 0) {
                return false;
            }
            mMainHandler.postDelayed(() -> {
                if (!isRendererAlive(snapshot)) return;
                
                PluginViewManager renderer = (PluginViewManager) snapshot.renderer;
                View root = renderer.views.get(viewId);
                if (root == null) return;
                
                try {
                    root.performHapticFeedback(feedbackType);
                } catch (Throwable ignored) {}
            }, delayMs);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    private boolean startOptionalVibration(String payload) {
        if (!hasVibratePermission()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            int durationMs = json.optInt("duration_ms", 0);
            int delayMs = Math.max(0, json.optInt("delay_ms", 0));
            if (durationMs <= 0) {
                return false;
            }
            mMainHandler.postDelayed(() -> {
                if (!hasVibratePermission()) return;
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) return;
                cancelHapticVibrationNow();
                mHapticVibrator = vibrator;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 10000}, 0));
                    } else {
                        vibrator.vibrate(new long[]{0, 10000}, 0);
                    }
                    mHapticCancelRunnable = this::cancelHapticVibrationNow;
                    mMainHandler.postDelayed(mHapticCancelRunnable, durationMs);
                } catch (Throwable ignored) {
                    cancelHapticVibrationNow();
                }
            }, delayMs);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean hasVibratePermission() {
        try {
            return mContext.checkCallingOrSelfPermission(Manifest.permission.VIBRATE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void cancelHapticVibration() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelHapticVibrationNow();
        } else {
            mMainHandler.post(this::cancelHapticVibrationNow);
        }
    }

    @SuppressLint("MissingPermission")
    private void cancelHapticVibrationNow() {
        if (mHapticCancelRunnable != null) {
            mMainHandler.removeCallbacks(mHapticCancelRunnable);
            mHapticCancelRunnable = null;
        }
        if (mHapticVibrator != null) {
            try {
                mHapticVibrator.cancel();
            } catch (Throwable ignored) {}
            mHapticVibrator = null;
        }
    }

    private boolean openUrl(String value) {
        return startSchemeIntent(value);
    }

    private boolean openAppStore(String pkgName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return openUrl("https://play.google.com/store/apps/details?id=" + pkgName);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openDeepLink(String value, String payload) {
        if (TextUtils.isEmpty(value)) return false;
        try {
            if (DirichletRuntime.getInstance().interceptNavigation("dp", value)) {
                return true;
            }
        } catch (Throwable ignored) {}
        return startSchemeIntent(value, extractDeepLinkTargetPackage(payload));
    }

    private String extractDeepLinkTargetPackage(String payload) {
        if (TextUtils.isEmpty(payload)) return null;
        try {
            JSONObject json = new JSONObject(payload);
            String targetPackageName = json.optString("targetPackageName", "");
            return TextUtils.isEmpty(targetPackageName) ? null : targetPackageName;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean openApp(String pkgName) {
        try {
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private boolean openMiniProgram(String payload) {
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            String wxAppId = json.optString("wxAppId", "");
            String wxMiniProgramId = json.optString("wxMiniProgramId", "");
            String wxMiniProgramPath = json.optString("wxMiniProgramPath", "");
            String packageName = json.optString("packageName", "");
            if (TextUtils.isEmpty(wxAppId) || TextUtils.isEmpty(wxMiniProgramId)) {
                return false;
            }
            String currentPackage = mContext.getApplicationContext().getPackageName();
            if (!TextUtils.equals(currentPackage, packageName)) {
                return false;
            }
            return com.tapsdk.tapad.internal.utils.MiniProgramLauncher.launch(mContext, wxAppId, wxMiniProgramId, wxMiniProgramPath);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean showToast(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        mMainHandler.post(() -> {
            try {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        });
        return true;
    }

    private int pinShortcut(String payload, String ownerJson) {
        InteractionOwner owner = extractInteractionOwner(ownerJson);
        JSONObject json = null;
        try {
            json = new JSONObject(payload);
            ShortcutIconFallback iconFallback;
            String id = json.optString("id", "");
            String shortLabel = json.optString("shortLabel", "");
            String targetUrl = json.optString("targetUrl", "");
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(shortLabel) || TextUtils.isEmpty(targetUrl)) {
                trackShortcutPinFallbackResult(json, "invalid_payload", SHORTCUT_ERROR_CANNOT_CREATE, null);
                dispatchInteraction(owner, 1, -2);
                return 1;
            }
            String source = json.optString("source", "reward_floating_layer");
            if (TextUtils.isEmpty(source)) {
                source = "reward_floating_layer";
            }
            String trackId = json.optString("trackId", "");
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.putExtra("tapad_shortcut_source", source);
            shortcutIntent.putExtra("tapad_shortcut_request_id", json.optString("requestId", ""));
            shortcutIntent.putExtra("tapad_shortcut_track_id", trackId);
            shortcutIntent.putExtra("tapad_track_id", trackId);
            shortcutIntent.putExtra("tapad_shortcut_interaction_type", json.optInt("interactionType", 0));
            if (shortcutIntent.resolveActivity(mContext.getPackageManager()) == null) {
                trackShortcutPinFallbackResult(json, "target_unresolvable", SHORTCUT_ERROR_CANNOT_CREATE, null);
                dispatchInteraction(owner, 1, -3);
                return 1;
            }

            iconFallback = resolveShortcutFallbackIcon();
            String iconUrl = json.optString("iconUrl", "");
            if (TextUtils.isEmpty(iconUrl)) {
                startShortcutPinRequest(json, owner, shortcutIntent, iconFallback);
            } else {
                loadShortcutIconAndRequest(json, owner, shortcutIntent, iconFallback, iconUrl);
            }
            return 1;
        } catch (Throwable ex) {
            if (json != null) {
                trackShortcutPinFallbackResult(json, "exception", shortcutErrorMessage(ex), null);
            }
            dispatchInteraction(owner, 1, -1);
            return 1;
        }
    }

    private void loadShortcutIconAndRequest(JSONObject data, InteractionOwner owner, Intent shortcutIntent,
                                             ShortcutIconFallback iconFallback, String iconUrl) {
        try {
            com.tapsdk.tapad.internal.runtime.image.ImageRequestOptions options = new com.tapsdk.tapad.internal.runtime.image.ImageRequestOptions();
            options.width = 256;
            options.height = 256;
            com.tapsdk.tapad.internal.runtime.image.ImageRequest iconRequest = new com.tapsdk.tapad.internal.runtime.image.ImageRequest(options);
            com.tapsdk.tapad.internal.runtime.image.ImageLoadCallback iconCallback = (target, bitmap, error) -> {
                releaseShortcutIconTarget(target);
                startShortcutPinRequest(data, owner, shortcutIntent,
                        bitmap != null ? new BitmapIconFallback(bitmap) : iconFallback);
            };
            com.tapsdk.tapad.internal.runtime.image.ImageTarget iconTarget =
                    com.tapsdk.tapad.internal.runtime.image.ImageLoader.load(mContext,
                            com.tapsdk.tapad.internal.runtime.image.ImageUriResolver.resolve(iconUrl),
                            iconRequest, iconCallback);
            retainShortcutIconTarget(iconTarget);
        } catch (Throwable ignored) {
            startShortcutPinRequest(data, owner, shortcutIntent, iconFallback);
        }
    }

    private void startShortcutPinRequest(JSONObject data, InteractionOwner owner, Intent shortcutIntent,
                                          ShortcutIconFallback iconFallback) {
        ShortcutPinSession session = null;
        try {
            ShortcutPinRequest pinRequest = buildShortcutPinRequest(data, shortcutIntent, iconFallback);
            session = new ShortcutPinSession(data, owner, pinRequest.shortcutId, System.currentTimeMillis());
            retainShortcutPinSession(session);
            trackShortcutPinRequest(data, pinRequest);
            long timeoutMs = data.optLong("timeoutMs", 45_000L);
            com.tapsdk.tapad.internal.shortcut.ShortcutTimeoutBuilder timeoutBuilder =
                    new com.tapsdk.tapad.internal.shortcut.ShortcutTimeoutBuilder();
            timeoutBuilder.timeoutMs = Math.max(0L, timeoutMs);
            ShortcutTimeout timeout = new ShortcutTimeout(timeoutBuilder);
            ShortcutCancelable cancelable = ShortcutManagerHelper.requestPin(
                    mContext, pinRequest, new ShortcutRequest(this, session), timeout
            );

            ShortcutCancelable alreadyCompleted = null;
            synchronized (session) {
                if (session.finished) {
                    alreadyCompleted = cancelable;
                } else {
                    session.cancelable = cancelable;
                }
            }
            if (alreadyCompleted != null) {
                alreadyCompleted.cancel();
                return;
            }
            scheduleShortcutFocusFallback(session);
        } catch (Throwable ex) {
            if (session != null) {
                completeShortcutPinFailure(session, "exception", shortcutErrorMessage(ex), 5);
            } else {
                trackShortcutPinFallbackResult(data, "exception", shortcutErrorMessage(ex), null);
                dispatchInteraction(owner, 1, -1);
            }
        }
    }

    private ShortcutPinRequest buildShortcutPinRequest(JSONObject data, Intent shortcutIntent,
                                                         ShortcutIconFallback iconFallback) {
        String id = data.optString("id", "");
        String shortLabel = data.optString("shortLabel", "");
        com.tapsdk.tapad.internal.shortcut.ShortcutInfoBuilder builder =
                new com.tapsdk.tapad.internal.shortcut.ShortcutInfoBuilder(
                        id, shortLabel, shortcutIntent, iconFallback);
        String longLabel = data.optString("longLabel", "");
        if (!TextUtils.isEmpty(longLabel)) {
            builder.longLabel = longLabel;
        }
        String disabledMessage = data.optString("disabledMessage", "");
        if (!TextUtils.isEmpty(disabledMessage)) {
            builder.disabledMessage = disabledMessage;
        }
        return new ShortcutPinRequest(builder);
    }

    private ShortcutIconFallback resolveShortcutFallbackIcon() {
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        int iconRes = appInfo.icon;
        if (iconRes == 0) {
            iconRes = appInfo.logo;
        }
        if (iconRes != 0) {
            return new ResourceIconFallback(null, iconRes);
        }
        return new ResourceIconFallback("android", android.R.drawable.sym_def_app_icon);
    }

    final void runShortcutFocusFallback(ShortcutPinSession session) {
        synchronized (session) {
            if (session.finished) {
                return;
            }
            session.focusFallback = null;
        }
        if (!hasShortcutSurfaceWindowFocus(session.owner)) {
            scheduleShortcutFocusFallback(session);
            return;
        }
        if (ShortcutManagerHelper.isPinned(mContext, session.shortcutId)) {
            ShortcutPinResult result = new ShortcutPinResult(
                    session.shortcutId,
                    com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus.SUCCESS,
                    ShortcutSource.PINNED_SHORTCUTS_QUERY,
                    true,
                    "Shortcut was found in pinned shortcuts after focus fallback."
            );
            completeShortcutPinSession(session, result);
            return;
        }
        completeShortcutPinFailure(session, "unconfirmed_after_focus",
                SHORTCUT_ERROR_PIN_NOT_COMPLETED, 4);
    }

    private boolean hasShortcutSurfaceWindowFocus(InteractionOwner owner) {
        if (owner == null || owner.surfaceId <= 0) {
            return true;
        }
        try {
            RuntimeInstance session = mSurfaceSessions.getOpenInstance(owner.surfaceId);
            if (session == null) {
                return true;
            }
            SurfaceRenderer renderer = session.renderer();
            if (renderer == null) {
                return false;
            }
            if (renderer instanceof PluginViewManager) {
                return ((PluginViewManager) renderer).hasSurfaceWindowFocus();
            }
            PluginViewManager pluginViewManager = (PluginViewManager) renderer;
            View rootView = pluginViewManager.namedViews.get("root");
            int surfaceViewId = -1;
            if (rootView != null) {
                for (int i = 0; i < pluginViewManager.views.size(); i++) {
                    if (pluginViewManager.views.valueAt(i) == rootView) {
                        surfaceViewId = pluginViewManager.views.keyAt(i);
                        break;
                    }
                }
            }
            View view = surfaceViewId >= 0 ? pluginViewManager.views.get(surfaceViewId) : null;
            if (view == null) {
                return false;
            }
            if (view.hasWindowFocus()) {
                return true;
            }
            View windowRoot = view.getRootView();
            return windowRoot != null && windowRoot != view && windowRoot.hasWindowFocus();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void scheduleShortcutFocusFallback(ShortcutPinSession session) {
        ShortcutFocusRunnable focusFallback = new ShortcutFocusRunnable(this, session);
        synchronized (session) {
            if (session.finished) {
                return;
            }
            session.focusFallback = focusFallback;
        }
        mMainHandler.postDelayed(focusFallback, SHORTCUT_FOCUS_FALLBACK_DELAY_MS);
    }

    public final void completeShortcutPinSession(ShortcutPinSession session, ShortcutPinResult result) {
        ShortcutCancelable cancelable;
        ShortcutFocusRunnable focusFallback;
        synchronized (session) {
            if (session.finished) {
                return;
            }
            session.finished = true;
            cancelable = session.cancelable;
            session.cancelable = null;
            focusFallback = session.focusFallback;
            session.focusFallback = null;
        }
        if (focusFallback != null) {
            mMainHandler.removeCallbacks(focusFallback);
        }
        if (cancelable != null) {
            cancelable.cancel();
        }
        releaseShortcutPinSession(session);
        trackShortcutPinResult(session.payload, result, System.currentTimeMillis() - session.startTimeMs);
        int code = result.status == com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus.SUCCESS
                || result.status == com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus.ALREADY_PINNED
                ? 4
                : 1;
        dispatchInteraction(session.owner, code, result.status.ordinal());
    }

    private void completeShortcutPinFailure(ShortcutPinSession session, String status, String message, int code) {
        ShortcutCancelable cancelable;
        ShortcutFocusRunnable focusFallback;
        synchronized (session) {
            if (session.finished) {
                return;
            }
            session.finished = true;
            cancelable = session.cancelable;
            session.cancelable = null;
            focusFallback = session.focusFallback;
            session.focusFallback = null;
        }
        if (focusFallback != null) {
            mMainHandler.removeCallbacks(focusFallback);
        }
        if (cancelable != null) {
            cancelable.cancel();
        }
        releaseShortcutPinSession(session);
        trackShortcutPinFallbackResult(session.payload, status, message,
                System.currentTimeMillis() - session.startTimeMs);
        dispatchInteraction(session.owner, 1, code);
    }

    private void trackShortcutPinRequest(JSONObject data, ShortcutPinRequest request) {
        Map<String, Object> params = shortcutTrackingBaseParams(data);
        params.put("shortcut_id", request.shortcutId);
        params.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        params.put("shortcut_is_retry", Boolean.FALSE);
        params.put("supports_pin_shortcut",
                ShortcutManagerHelper.supportsPinShortcut(mContext));
        com.tapsdk.tapad.internal.observability.Telemetry.trackEvent(7, params, new Object[0]);
    }

    private void trackShortcutPinResult(JSONObject data, ShortcutPinResult result, long elapsedMs) {
        Map<String, Object> params = shortcutTrackingBaseParams(data);
        params.put("shortcut_id", result.shortcutId);
        params.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        params.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        params.put("shortcut_result", result.status == com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus.SUCCESS
                || result.status == com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus.ALREADY_PINNED
                ? "success" : "failed");
        params.put("shortcut_status", result.status.name().toLowerCase());
        params.put("shortcut_source", result.source.name().toLowerCase());
        params.put("shortcut_verified_pinned", result.verifiedPinned);
        if (!TextUtils.isEmpty(result.errorMessage)) {
            params.put("error_message", result.errorMessage);
        }
        com.tapsdk.tapad.internal.observability.Telemetry.trackEvent(8, params, new Object[0]);
    }

    private void trackShortcutPinFallbackResult(JSONObject data, String status, String message, Long elapsedMs) {
        Map<String, Object> params = shortcutTrackingBaseParams(data);
        params.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        params.put("shortcut_result", "failed");
        if (!TextUtils.isEmpty(status)) {
            params.put("shortcut_status", status);
        }
        if (!TextUtils.isEmpty(message)) {
            params.put("error_message", message);
        }
        if (elapsedMs != null) {
            params.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        }
        com.tapsdk.tapad.internal.observability.Telemetry.trackEvent(8, params, new Object[0]);
    }

    private Map<String, Object> shortcutTrackingBaseParams(JSONObject data) {
        Map<String, Object> params = new HashMap<>();
        params.put("template_id", data.optInt("templateId", 0));
        putIfPresent(params, "request_id", data.optString("requestId", ""));
        putIfPresent(params, "track_id", data.optString("trackId", ""));
        putIfPresent(params, "shortcut_id", data.optString("id", ""));
        putIfPresent(params, "shortcut_target_url", data.optString("targetUrl", ""));
        putIfPresent(params, "shortcut_label", data.optString("shortLabel", ""));
        putIfPresent(params, "shortcut_icon_url", data.optString("iconUrl", ""));
        params.put("timeout_ms", Math.max(0L, data.optLong("timeoutMs", 45_000L)));
        return params;
    }

    private void putIfPresent(Map<String, Object> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    private String shortcutErrorMessage(Throwable ex) {
        String message = ex.getMessage();
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        return ex.getClass().getSimpleName();
    }

    private void retainShortcutIconTarget(com.tapsdk.tapad.internal.runtime.image.ImageTarget iconTarget) {
        synchronized (mShortcutIconTargetLock) {
            if (!iconTarget.completed.get()) {
                mShortcutIconTargets.add(iconTarget);
            }
        }
    }

    private void releaseShortcutIconTarget(com.tapsdk.tapad.internal.runtime.image.ImageTarget iconTarget) {
        synchronized (mShortcutIconTargetLock) {
            mShortcutIconTargets.remove(iconTarget);
        }
    }

    private void clearPendingShortcutIconLoads() {
        List<com.tapsdk.tapad.internal.runtime.image.ImageTarget> targets;
        synchronized (mShortcutIconTargetLock) {
            if (mShortcutIconTargets.isEmpty()) {
                return;
            }
            targets = new ArrayList<>(mShortcutIconTargets);
            mShortcutIconTargets.clear();
        }
        for (com.tapsdk.tapad.internal.runtime.image.ImageTarget target : targets) {
            target.cancel();
        }
    }

    private void retainShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.add(session);
        }
    }

    private void releaseShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.remove(session);
        }
    }

    private void cancelShortcutPinSessions() {
        List<ShortcutPinSession> sessions;
        synchronized (mShortcutPinSessionLock) {
            if (mShortcutPinSessions.isEmpty()) {
                return;
            }
            sessions = new ArrayList<>(mShortcutPinSessions);
            mShortcutPinSessions.clear();
        }
        for (ShortcutPinSession session : sessions) {
            ShortcutCancelable cancelable;
            ShortcutFocusRunnable focusFallback;
            synchronized (session) {
                session.finished = true;
                cancelable = session.cancelable;
                session.cancelable = null;
                focusFallback = session.focusFallback;
                session.focusFallback = null;
            }
            if (focusFallback != null) {
                mMainHandler.removeCallbacks(focusFallback);
            }
            if (cancelable != null) {
                cancelable.cancel();
            }
        }
    }

    private void dispatchInteraction(InteractionOwner owner, int action, int payload) {
        if (owner == null || owner.sessionId <= 0) {
            return;
        }
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            DirichletRuntime.getInstance().dispatchEvent(16, new int[]{
                action,
                owner.sessionId,
                payload,
                owner.instanceId,
                owner.surfaceId
            }, null);
        } else {
            DirichletRuntime.getInstance().dispatchEvent(16, new int[]{action, owner.sessionId, payload}, null);
        }
    }

    private int copyEnvResult(JSONObject result, byte[] out) {
        byte[] encoded = result.toString().getBytes(StandardCharsets.UTF_8);
        if (out == null || out.length == 0) {
            return encoded.length;
        }
        if (out.length < encoded.length) {
            return encoded.length;
        }
        System.arraycopy(encoded, 0, out, 0, encoded.length);
        return encoded.length;
    }

    private boolean prefetchHostEnv(JSONObject payload) {
        return mEnvironmentHost.prefetch(payload);
    }

    private JSONObject buildHostEnvSnapshot(JSONObject payload) throws JSONException {
        return mEnvironmentHost.buildSnapshot(payload);
    }

    public int env(int type, String payload, byte[] out, int outCap) {
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            if (type == 0) {
                return prefetchHostEnv(json) ? 1 : -1;
            }
            if (type == 1) {
                return copyEnvResult(buildHostEnvSnapshot(json), out);
            }
            return -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public int viewCreate(int surfaceId, int viewType, String spec) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return -1;
        }
        int viewId = ((PluginViewManager) snapshot.renderer).viewIdSequence.getAndIncrement();
        postToRenderer(snapshot, renderer -> ((PluginViewManager) renderer).createView(viewId, viewType, spec));
        return viewId;
    }

    public void viewDestroy(int surfaceId, int viewId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postAcceptedTeardownToRenderer(snapshot, renderer -> ((PluginViewManager) renderer).destroyView(viewId));
    }

    public void viewSetLayout(int surfaceId, int viewId, float x, float y, float width, float height) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> {
            PluginViewManager viewManager = (PluginViewManager) renderer;
            View view = viewManager.views.get(viewId);
            if (view == null) {
                return;
            }
            int layoutWidth = width <= 0.0f ? ViewGroup.LayoutParams.MATCH_PARENT : viewManager.dpToPx(width);
            int layoutHeight = !(height <= 0.0f) ? viewManager.dpToPx(height) : ViewGroup.LayoutParams.MATCH_PARENT;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            params.leftMargin = viewManager.dpToPx(x);
            params.topMargin = viewManager.dpToPx(y);
            view.setLayoutParams(params);
        });
    }

    public void viewSetStyle(int surfaceId, int viewId, String key, String value) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> ((PluginViewManager) renderer).setStyle(viewId, key, value));
    }

    public void viewSetText(int surfaceId, int viewId, String text) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> ((PluginViewManager) renderer).setText(viewId, text));
    }

    public void viewSetImage(int surfaceId, int viewId, String source) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> ((PluginViewManager) renderer).setImage(viewId, source));
    }

    public void viewShow(int surfaceId, int viewId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> {
            PluginViewManager viewManager = (PluginViewManager) renderer;
            View view = viewManager.views.get(viewId);
            if (view == null) {
                return;
            }
            view.setVisibility(View.VISIBLE);
            ViewVisibilityWatcher watcher = viewManager.visibilityWatcher;
            ArrayList<View> watchedViews = watcher.watchedViews;
            for (int i = 0; i < watchedViews.size(); i++) {
                if (ViewVisibilityWatcher.contains(watchedViews.get(i), view)) {
                    watcher.recheck();
                    break;
                }
            }
            PluginViewStyle style = viewManager.viewStyles.get(viewId);
            if (style != null && style.bringToFront && PluginViewManager.isInHierarchy(view, viewManager.rootContainer)) {
                // Raise every ancestor up to the surface root so the view is drawn on top.
                ViewParent parent = view.getParent();
                View child = view;
                while (parent instanceof ViewGroup && parent != viewManager.rootContainer) {
                    ViewGroup group = (ViewGroup) parent;
                    group.bringChildToFront(child);
                    group.requestLayout();
                    group.invalidate();
                    parent = group.getParent();
                    child = group;
                }
            }
            for (int i = 0; i < viewManager.viewListeners.size(); i++) {
                int listenerViewId = viewManager.viewListeners.keyAt(i);
                View listenerView = viewManager.views.get(listenerViewId);
                if (listenerView != null && PluginViewManager.isInHierarchy(listenerView, view)) {
                    PluginViewListener listener = viewManager.viewListeners.get(listenerViewId);
                    if (listener != null) {
                        listener.onVisibilityChanged();
                    }
                }
            }
        });
    }

    public void viewHide(int surfaceId, int viewId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> {
            PluginViewManager viewManager = (PluginViewManager) renderer;
            View view = viewManager.views.get(viewId);
            if (view == null) {
                return;
            }
            view.setVisibility(View.GONE);
            ViewVisibilityWatcher watcher = viewManager.visibilityWatcher;
            ArrayList<View> watchedViews = watcher.watchedViews;
            for (int i = 0; i < watchedViews.size(); i++) {
                if (ViewVisibilityWatcher.contains(watchedViews.get(i), view)) {
                    watcher.recheck();
                    break;
                }
            }
            viewManager.onViewHidden(view);
        });
    }

    public float viewQuery(int surfaceId, int handle, int property) {
        if (property >= 0 && property < 7) {
            RendererSnapshot snapshot = rendererSnapshot(surfaceId);
            if (snapshot == null) {
                return 0.0f;
            }
            long now = SystemClock.uptimeMillis();
            if (mViewQueryCacheSurfaceId == surfaceId
                    && mViewQueryCacheHandle == handle && mViewQueryCacheRenderer == snapshot.renderer
                    && now - mViewQueryCacheTimeMs < VIEW_QUERY_CACHE_TTL_MS) {
                return mViewQueryCachePayload[property];
            }
            float[] values = new float[7];
            Boolean queried = runOnMainSync(() -> {
                if (!isRendererAlive(snapshot)) {
                    return Boolean.FALSE;
                }
                ((PluginViewManager) snapshot.renderer).queryView(handle, values);
                return Boolean.TRUE;
            });
            if (queried != null && queried) {
                mViewQueryCacheSurfaceId = surfaceId;
                mViewQueryCacheHandle = handle;
                mViewQueryCacheRenderer = snapshot.renderer;
                mViewQueryCacheTimeMs = now;
                System.arraycopy(values, 0, mViewQueryCachePayload, 0, 7);
                return values[property];
            }
        }
        return 0.0f;
    }

    public void viewAddChild(int surfaceId, int parentId, int childId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> {
            PluginViewManager viewManager = (PluginViewManager) renderer;
            View parentView = viewManager.views.get(parentId);
            View child = viewManager.views.get(childId);
            if (parentView instanceof ViewGroup && child != null) {
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                ViewGroup group = (ViewGroup) parentView;
                group.addView(child);
                viewManager.layoutRefresher.refresh(group);
            } else if (parentId == 0 && child != null) {
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                viewManager.rootContainer.addView(child);
            }
            if (child != null) {
                for (int i = 0; i < viewManager.viewListeners.size(); i++) {
                    int listenerViewId = viewManager.viewListeners.keyAt(i);
                    View listenerView = viewManager.views.get(listenerViewId);
                    if (listenerView != null && PluginViewManager.isInHierarchy(listenerView, child)) {
                        PluginViewListener listener = viewManager.viewListeners.get(listenerViewId);
                        if (listener != null) {
                            listener.onVisibilityChanged();
                        }
                    }
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void viewOnClick(int surfaceId, int viewId, int callbackId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> {
            PluginViewManager viewManager = (PluginViewManager) renderer;
            if (callbackId < 0) {
                viewManager.setClickHandler(viewId, null);
                return;
            }
            final View root = viewManager.views.get(viewId);
            if (root == null) return;
            
            final float density = root.getResources().getDisplayMetrics().density;
            root.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mLastTouchXDp10 = (int) ((event.getX() / density) * 10);
                    mLastTouchYDp10 = (int) ((event.getY() / density) * 10);
                }
                return false;
            });

            viewManager.setClickHandler(viewId, () -> {
                int[] args = {callbackId, mLastTouchXDp10, mLastTouchYDp10};
                mLastTouchXDp10 = -1;
                mLastTouchYDp10 = -1;
                DirichletRuntime.getInstance().dispatchEvent(1, args, null);
            });
        });
    }

    public void viewOnTouch(int surfaceId, int viewId, int callbackId, int throttleMs) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        
        postToRenderer(snapshot, renderer -> {
            PluginViewManager viewManager = (PluginViewManager) renderer;
            if (callbackId < 0) {
                viewManager.setTouchHandler(viewId, null, throttleMs);
                return;
            }
            final View root = viewManager.views.get(viewId);
            if (root == null) return;
            
            final float density = root.getResources().getDisplayMetrics().density;
            viewManager.setTouchHandler(viewId, (action, x, y, surfaceX, surfaceY, widthDp10, heightDp10, pointerCount, eventTimeMs) -> {
                mLastTouchXDp10 = (int) ((x / density) * 10);
                mLastTouchYDp10 = (int) ((y / density) * 10);
                int surfaceXDp10 = (int) ((surfaceX / density) * 10);
                int surfaceYDp10 = (int) ((surfaceY / density) * 10);
                int[] args = {
                    callbackId,
                    action,
                    mLastTouchXDp10,
                    mLastTouchYDp10,
                    surfaceXDp10,
                    surfaceYDp10,
                    widthDp10,
                    heightDp10,
                    pointerCount,
                    (int) (eventTimeMs & 0xFFFFFFFFL),
                    (int) (eventTimeMs >> 32)
                };
                DirichletRuntime.getInstance().dispatchEvent(15, args, null);
            }, throttleMs);
        });
    }

    public int overlay(int surfaceId, int op, int handle, int childId, int callbackId, String payload, int flags) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return -2;
        }
        switch (op) {
            case 0: {
                final int overlayHandle = allocateOverlayId();
                postToRenderer(snapshot, rendererObj -> {
                    PluginViewManager renderer = (PluginViewManager) rendererObj;
                    if (overlayHandle <= 0) {
                        return;
                    }
                    if (renderer.overlays.get(overlayHandle) != null) {
                        renderer.removeOverlay(overlayHandle);
                    }
                    renderer.overlays.put(overlayHandle, new PluginOverlay(
                            overlayHandle,
                            OverlayColorParser.parse(payload),
                            flags
                    ));
                });
                return overlayHandle;
            }
            case 1:
                postToRenderer(snapshot, renderer -> ((PluginViewManager) renderer).showOverlay(handle, childId, callbackId));
                return 0;
            case 2:
                postToRenderer(snapshot, renderer -> {
                    PluginOverlay overlay = ((PluginViewManager) renderer).overlays.get(handle);
                    if (overlay != null) {
                        overlay.spec = OverlayColorParser.parse(payload);
                        Dialog dialog = overlay.dialog;
                        if (dialog != null && dialog.getWindow() != null) {
                            ((PluginViewManager) renderer).layoutDialog(overlay.dialog.getWindow(),
                                    overlay.spec, -1, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                });
                return 0;
            case 3: {
                final int dismissReason = parseOverlayDismissReason(payload);
                postToRenderer(snapshot, rendererObj -> {
                    PluginViewManager renderer = (PluginViewManager) rendererObj;
                    PluginOverlay overlay = renderer.overlays.get(handle);
                    if (overlay == null) return;
                    overlay.dismissed = true;
                    overlay.dismissReason = dismissReason;
                    if (overlay.callbackId >= 0) {
                        DirichletRuntime.getInstance().dispatchEvent(17, new int[]{overlay.callbackId, handle, dismissReason}, null);
                    }
                    Dialog dialog = overlay.dialog;
                    if (dialog != null && dialog.isShowing()) overlay.dialog.dismiss();
                    renderer.overlays.remove(handle);
                });
                return 0;
            }
            case 4:
                postToRenderer(snapshot, renderer -> ((PluginViewManager) renderer).removeOverlay(handle));
                return 0;
            default:
                return -1;
        }
    }

    public void popup(int surfaceId, int op, int popupId, int anchorViewId, int offsetX, int offsetY, int callbackId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return;
        }
        postToRenderer(snapshot, renderer -> {
            PluginViewManager viewManager = (PluginViewManager) renderer;
            if (op == 0) {
                viewManager.showPopup(popupId, anchorViewId, offsetX, offsetY, callbackId);
                return;
            }
            if (op == 1) {
                PluginPopup popup = viewManager.popups.get(popupId);
                if (popup != null && popup.window.isShowing()) {
                    popup.dismissedByHost = true;
                    popup.window.dismiss();
                }
            }
        });
    }

    private int allocateOverlayId() {
        if (mNextOverlayId == Integer.MAX_VALUE) {
            mNextOverlayId = 1;
        }
        return mNextOverlayId++;
    }

    private int parseOverlayDismissReason(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return 0;
        }
        try {
            return Integer.parseInt(payload);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public void track(int kind, String name, String props) {
        if (name == null || name.isEmpty() || kind != 0) {
            return;
        }
        try {
            Map<String, Object> params = parseTrackPayload(props);
            com.tapsdk.tapad.internal.observability.Telemetry.trackNamedEvent(name, params, new Object[0]);
        } catch (Throwable ignored) {
        }
    }

    private static Map<String, Object> parseTrackPayload(String propsJson) {
        if (propsJson == null || propsJson.isEmpty()) {
            return new HashMap<>();
        }
        try {
            JSONObject json = new JSONObject(propsJson);
            Map<String, Object> params = new HashMap<>(json.length());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                if (value == null || value == JSONObject.NULL) {
                    continue;
                }
                if (value instanceof Float) {
                    params.put(key, ((Float) value).doubleValue());
                } else if (value instanceof JSONArray || value instanceof JSONObject) {
                    params.put(key, value.toString());
                } else {
                    params.put(key, value);
                }
            }
            return params;
        } catch (Throwable ignored) {
            return new HashMap<>();
        }
    }

    public int shake(int op, String configJson, int flags) {
        switch (op) {
            case SHAKE_CONFIG: shakeConfigImpl(configJson, flags); break;
            case SHAKE_START: return shakeStartSync() ? 1 : 0;
            case SHAKE_STOP: {
                ShakeManager manager = mShakeManager;
                if (manager != null) mMainHandler.post(() -> manager.stop());
                break;
            }
            case SHAKE_RESET: {
                ShakeManager manager = mShakeManager;
                if (manager != null) mMainHandler.post(() -> manager.reset());
                break;
            }
            case SHAKE_IS_ACTIVE: {
                ShakeManager manager = mShakeManager;
                return manager != null && manager.active ? 1 : 0;
            }
            default: return -1;
        }
        return 0;
    }

    private void shakeConfigImpl(String configJson, int flags) {
        mMainHandler.post(() -> {
            if (!PrivacyConfig.isCollectionAllowed()) {
                if (mShakeManager != null) mShakeManager.stop();
                return;
            }
            if (mShakeManager == null) mShakeManager = new ShakeManager(mContext);

            boolean xEnable = false, yEnable = false, zEnable = false;
            float xSpeed = 250f;
            float ySpeed = 250f;
            float zSpeed = 250f;
            boolean xDegreeEnable = false;
            boolean yDegreeEnable = false;
            boolean zDegreeEnable = false;
            int xDegree = 45;
            int yDegree = 45;
            int zDegree = 45;
            try {
                JSONObject json = new JSONObject(configJson);
                xEnable = json.optInt("x_speed_enable", 0) == 1;
                yEnable = json.optInt("y_speed_enable", 0) == 1;
                zEnable = json.optInt("z_speed_enable", 0) == 1;
                xSpeed = (float) json.optDouble("x_speed", 250.0);
                ySpeed = (float) json.optDouble("y_speed", 250.0);
                zSpeed = (float) json.optDouble("z_speed", 250.0);

                xDegreeEnable = json.optInt("x_degree_enable", 0) == 1;
                yDegreeEnable = json.optInt("y_degree_enable", 0) == 1;
                zDegreeEnable = json.optInt("z_degree_enable", 0) == 1;
                xDegree = json.optInt("x_degree", 45);
                yDegree = json.optInt("y_degree", 45);
                zDegree = json.optInt("z_degree", 45);
            } catch (Exception ignored) {}

            mShakeManager.speedEnabled = xEnable || yEnable || zEnable;
            mShakeManager.degreeEnabled = xDegreeEnable || yDegreeEnable || zDegreeEnable;
            mShakeManager.xSpeedEnabled = xEnable;
            mShakeManager.ySpeedEnabled = yEnable;
            mShakeManager.zSpeedEnabled = zEnable;
            mShakeManager.xSpeed = Math.max(5f, Math.min(1000f, xSpeed));
            mShakeManager.ySpeed = Math.max(5f, Math.min(1000f, ySpeed));
            mShakeManager.zSpeed = Math.max(5f, Math.min(1000f, zSpeed));
            mShakeManager.xDegreeEnabled = xDegreeEnable;
            mShakeManager.yDegreeEnabled = yDegreeEnable;
            mShakeManager.zDegreeEnabled = zDegreeEnable;
            mShakeManager.xDegree = Math.max(5, Math.min(360, xDegree));
            mShakeManager.yDegree = Math.max(5, Math.min(360, yDegree));
            mShakeManager.zDegree = Math.max(5, Math.min(360, zDegree));
            mShakeManager.reportFlags = flags;
            mShakeManager.applyConfig();
        });
    }

    private boolean shakeStartSync() {
        Boolean result = runOnMainSync(() -> {
            ShakeManager manager;
            return PrivacyConfig.isCollectionAllowed() && (manager = mShakeManager) != null && manager.start();
        });
        return result != null && result;
    }

    public int storage(int action, String key, byte[] value) {
        int assignmentResult = AssignmentStore.access(mContext, action, key, value);
        if (assignmentResult != Integer.MIN_VALUE) {
            return assignmentResult;
        }
        return StorageFallback.access(mContext, action, key, value);
    }

    public int file(int action, String actionPayload, int flags) {
        File resolved = null;
        if (mContext != null) {
            try {
                JSONObject requestJson = new JSONObject(actionPayload == null ? "{}" : actionPayload);
                String scope = requestJson.optString("scope", "");
                String relativePath = requestJson.optString("path", "");
                if ("download_cache".equals(scope)
                        && requestJson.optBoolean("cacheResolve", false)) {
                    resolved = com.tapsdk.tapad.internal.runtime.file.FileResolver.resolveCacheFile(mContext, requestJson);
                } else if ("download_cache".equals(scope)) {
                    File managedDownloads = com.tapsdk.tapad.internal.runtime.download.DownloadPaths.managedDownloadDir(mContext);
                    resolved = com.tapsdk.tapad.internal.runtime.file.FileResolver.resolveChild(managedDownloads, relativePath);
                    if (resolved == null || !resolved.exists()) {
                        File[] publicDirs = com.tapsdk.tapad.internal.runtime.download.DownloadPaths.publicDownloadDirs(mContext);
                        for (File dir : publicDirs) {
                            File candidate = com.tapsdk.tapad.internal.runtime.file.FileResolver.resolveChild(dir, relativePath);
                            if (candidate != null && candidate.exists()) {
                                resolved = candidate;
                                break;
                            }
                        }
                    }
                } else {
                    File scopeDir = com.tapsdk.tapad.internal.runtime.file.FileResolver.scopeDir(mContext, scope);
                    resolved = com.tapsdk.tapad.internal.runtime.file.FileResolver.resolveChild(scopeDir, relativePath);
                }
            } catch (Exception ignored) { }
        }

        if (resolved == null) {
            return (action == 3 ? -1 : 0);
        }
        switch (action) {
            case 0:
                return resolved.exists() ? 1 : 0;
            case 1:
                return resolved.isFile() ? 1 : 0;
            case 2:
                return resolved.isDirectory() ? 1 : 0;
            case 3:
                if (resolved.isFile()) {
                    long sz = resolved.length();
                    return (sz > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) sz;
                } else {
                    return -1;
                }
            default:
                return -1;
        }
    }

    public float[] measureText(int surfaceId, String text, float fontSize, float maxW, boolean scaleDown) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot != null) {
            return ((PluginViewManager) snapshot.renderer).measureText(text, fontSize, maxW, scaleDown);
        }
        return new float[]{0f, 0f};
    }

    private boolean startSchemeIntent(String value) {
        return startSchemeIntent(value, null);
    }

    private boolean startSchemeIntent(String value, String packageName) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            Intent intent;
            if (value.startsWith("intent:") || value.startsWith("intent://")) {
                intent = Intent.parseUri(value, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            }
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private RendererSnapshot rendererSnapshot(int surfaceId) {
        if (surfaceId < 0) {
            return null;
        }
        RuntimeInstance session = mSurfaceSessions.getOpenInstance(surfaceId);
        if (session == null) {
            return null;
        }
        SurfaceRenderer renderer = session.renderer();
        if (renderer == null) {
            return null;
        }
        return new RendererSnapshot(surfaceId, renderer);
    }

    private boolean isRendererAlive(RendererSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        RuntimeInstance session = mSurfaceSessions.getOpenInstance(snapshot.surfaceId);
        SurfaceRenderer renderer = session != null ? session.renderer() : null;
        return renderer == snapshot.renderer;
    }

    private void postToRenderer(RendererSnapshot snapshot, RendererTask task) {
        mMainHandler.post(() -> {
            if (!isRendererAlive(snapshot)) {
                return;
            }
            task.apply(snapshot.renderer);
        });
    }

    private void postAcceptedTeardownToRenderer(RendererSnapshot snapshot, RendererTask task) {
        mMainHandler.post(() -> task.apply(snapshot.renderer));
    }

    @SuppressWarnings("unchecked")
    private <T> T runOnMainSync(Callable<T> callable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return callable.call();
            } catch (Exception e) {
                return null;
            }
        }
        Object[] result = new Object[1];
        boolean[] done = {false};
        mMainHandler.post(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception ignored) {}
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return (T) result[0];
    }

    private boolean removeVideoOwnerIfMatches(int videoHandle, RendererSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        return removeVideoOwnerIfMatches(videoHandle, snapshot.surfaceId, snapshot.renderer);
    }

    private boolean removeVideoOwnerIfMatchesRenderer(int videoHandle, SurfaceRenderer renderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (owner == null || owner.renderer != renderer) {
                return false;
            }
            mVideoOwnersByHandle.remove(videoHandle);
        }
        return true;
    }

    private boolean removeVideoOwnerIfMatches(int videoHandle, int surfaceId, SurfaceRenderer renderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (owner == null || owner.surfaceId != surfaceId || owner.renderer != renderer) {
                return false;
            }
            mVideoOwnersByHandle.remove(videoHandle);
        }
        return true;
    }

    private void clearViewQueryCache() {
        mViewQueryCacheSurfaceId = -1;
        mViewQueryCacheHandle = -1;
        mViewQueryCacheRenderer = null;
        mViewQueryCacheTimeMs = 0L;
    }

    private void clearViewQueryCacheForSurface(int surfaceId, SurfaceRenderer renderer) {
        if (mViewQueryCacheSurfaceId != surfaceId) {
            return;
        }
        if (renderer != null && mViewQueryCacheRenderer != renderer) {
            return;
        }
        clearViewQueryCache();
    }

    public void registerAdSurface(int adId, WasmModule module, Object host, PluginCallback listener) {
        registerAdSurface(adId, module, host, listener, null);
    }

    public void registerAdSurface(int adId, WasmModule module, Object host, PluginCallback listener,
                                  Activity activity) {
        if (adId < 0 || module == null) {
            return;
        }
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.put(adId, new AdSurfaceBinding(module, host, listener, activity));
        }
    }

    public int surfaceCreate(int adId, String layoutPath) {
        if (adId < 0) {
            return -2;
        }
        final AdSurfaceBinding binding;
        synchronized (mAdSurfaceBindings) {
            binding = mAdSurfaceBindings.get(adId);
        }
        if (binding == null) {
            return -3;
        }

        try {
            return PluginStubLauncher.createSurface(
                mContext,
                mSurfaceSessions,
                adId,
                binding.module,
                binding.host,
                binding.listener,
                layoutPath
            );
        } catch (Throwable t) {
            return -4;
        }
    }

    public int surfaceAttach(int sid, int rootViewId, String layoutPath) {
        if (sid < 0) return -2;
        final Integer result = runOnMainSync(() -> {
            try {
                RuntimeInstance session = mSurfaceSessions.getOpenInstance(sid);
                if (session == null) {
                    return -3;
                }
                AdSurfaceBinding binding;
                synchronized (mAdSurfaceBindings) {
                    binding = mAdSurfaceBindings.get(session.groupId);
                }
                if (binding == null) {
                    return -3;
                }

                Context launchContext = mContext;
                if (binding.attachToActivity) {
                    Activity activity = binding.activityRef.get();
                    launchContext = activity;
                    if (!PluginStubLauncher.isUsable(activity)) {
                        return -3;
                    }
                }
                if (!PluginStubLauncher.attach(launchContext, mSurfaceSessions, sid, rootViewId)) {
                    return -3;
                }
                return 0;
            } catch (Throwable t) {
                return -4;
            }
        });
        int codeValue = result != null ? result : -4;
        if (codeValue == 0) {
            RuntimeInstance session = mSurfaceSessions.getOpenInstance(sid);
            if (session != null) {
                retainFallbackDisplaySpecAsync(session);
            }
        }
        return codeValue;
    }

    private void retainFallbackDisplaySpecAsync(RuntimeInstance session) {
        DirichletRuntime.getInstance().postToWorker(() -> {
            if (!session.isOpen()) {
                return;
            }
            session.loadData();
        });
    }

    public int surfaceUpdate(int sid, String viewModelJson) {
        return mSurfaceSessions.getOpenInstance(sid) != null
            ? 0
            : -2;
    }

    public int surfaceDestroy(int sid) {
        if (sid < 0) return -2;
        RuntimeInstance session = mSurfaceSessions.findInstance(sid);
        SurfaceRenderer renderer = session != null ? session.renderer() : null;
        if (mSurfaceSessions.removeInstance(sid, true) != null) {
            releaseOverlaysForSurface(sid, renderer);
            releaseVideosForSurface(sid, renderer);
            return 0;
        }
        return -3;
    }

    public void destroySurfacesForInstance(int instanceId) {
        for (RuntimeInstance session : mSurfaceSessions.getGroupInstances(instanceId)) {
            if (session == null) {
                continue;
            }
            releaseOverlaysForSurface(session.instanceId, session.renderer());
            releaseVideosForSurface(session.instanceId, session.renderer());
        }
        InstanceRegistry registry = mSurfaceSessions;
        List<Integer> surfaceIds;
        synchronized (registry.lock) {
            List<Integer> registered = registry.groups.get(instanceId);
            if (registered == null || registered.isEmpty()) {
                return;
            }
            surfaceIds = new ArrayList<>(registered);
        }
        for (Integer surfaceId : surfaceIds) {
            if (surfaceId == null) {
                continue;
            }
            registry.removeInstance(surfaceId.intValue(), true);
        }
    }

    public void releaseOverlaysForSurface(int sid, SurfaceRenderer renderer) {
        if (renderer == null) {
            RuntimeInstance session = mSurfaceSessions.getOpenInstance(sid);
            renderer = session != null ? session.renderer() : null;
        }
        if (renderer == null) {
            return;
        }
        final SurfaceRenderer targetRenderer = renderer;
        Runnable task = () -> targetRenderer.releaseOverlays();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }

    public void releaseVideosForSurface(int surfaceId, SurfaceRenderer renderer) {
        clearViewQueryCacheForSurface(surfaceId, renderer);
        List<Integer> handles = new ArrayList<>();
        synchronized (mVideoOwnerLock) {
            for (int i = mVideoOwnersByHandle.size() - 1; i >= 0; i--) {
                VideoOwner owner = mVideoOwnersByHandle.valueAt(i);
                if (owner == null || owner.surfaceId != surfaceId) {
                    continue;
                }
                if (renderer != null && owner.renderer != renderer) {
                    continue;
                }
                handles.add(mVideoOwnersByHandle.keyAt(i));
                mVideoOwnersByHandle.removeAt(i);
            }
        }
        for (Integer videoHandle : handles) {
            if (videoHandle == null) {
                continue;
            }
            SurfaceRenderer targetRenderer = renderer;
            if (targetRenderer == null) {
                RuntimeInstance session = mSurfaceSessions.getOpenInstance(surfaceId);
                targetRenderer = session != null ? session.renderer() : null;
            }
            final SurfaceRenderer ownerRenderer = targetRenderer;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                destroyVideoHandleAndDetachView(videoHandle, ownerRenderer);
            } else {
                mMainHandler.post(() -> destroyVideoHandleAndDetachView(videoHandle, ownerRenderer));
            }
        }
    }

    private int hostFeatureBitset() {
        return 0xDfff;
    }

    public HostAPIImpl(Context context, InstanceRegistry sessionRegistry) {
        this(context, sessionRegistry, null);
    }

    public HostAPIImpl(Context context, InstanceRegistry sessionRegistry,
                       DownloadInteractionReporter downloadInteractionReporter) {
        mDownloadInteractionReporter = downloadInteractionReporter;
        if (HttpClientHost.instance == null) {
            synchronized (HttpClientHost.class) {
                if (HttpClientHost.instance == null) {
                    HttpClientHost.instance = new HttpClientHost();
                }
            }
        }
        mHttpClient = HttpClientHost.instance;
        mCallbackRegistry = CallbackRegistry.getInstance();
        mPrivacyChanged = () -> mMainHandler.post(() -> {
            if (!PrivacyConfig.isCollectionAllowed()) {
                ShakeManager manager = mShakeManager;
                if (manager != null) {
                    manager.stop();
                }
            }
        });
        mContext = context;
        mSurfaceSessions = sessionRegistry;
        mVideoPlayer = new VideoPlaybackManager(mContext);
        mDownloadHost = com.tapsdk.tapad.internal.runtime.download.DownloadHost.getInstance(mContext);
        mInstallHost = new com.tapsdk.tapad.internal.runtime.install.InstallHost(mContext, mMainHandler);
        mEnvironmentHost = new com.tapsdk.tapad.internal.platform.EnvironmentHost(mContext);
        PrivacyConfig.listeners.addIfAbsent(mPrivacyChanged);
        mAssetTransferExecutor = new AssetTransferExecutor(
            mContext, bytes -> DirichletRuntime.getInstance().deliverAssetBytes(bytes));
        initVideoPlayer();
        initHttpClient();
    }

    private final AssetTransferExecutor mAssetTransferExecutor;
    
    private int mLastTouchXDp10 = -1;
    private int mLastTouchYDp10 = -1;

    private int mViewQueryCacheSurfaceId = -1;
    private int mViewQueryCacheHandle = -1;
    private SurfaceRenderer mViewQueryCacheRenderer;
    private long mViewQueryCacheTimeMs = 0L;
    private final float[] mViewQueryCachePayload = new float[7];

    public void assetExecute(byte[] command) {
        mAssetTransferExecutor.execute(command);
    }

    public void assetRuntimeShutdown() {
        AssetTransferExecutor executor = mAssetTransferExecutor;
        synchronized (executor) {
            if (!executor.shutdown) {
                executor.shutdown = true;
                for (AssetTransfer transfer : executor.transfers.values()) {
                    transfer.cancel();
                }
                executor.transfers.clear();
                executor.workers.shutdownNow();
            }
        }
    }

    public void unregisterAdSurface(int adId) {
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.remove(adId);
        }
    }

    public void callbackNative(int sessionId, int instanceId, String event, String data) {
        if (sessionId == -1 && instanceId < 0
                && "onCoreAdnPrivacyCollection".equals(event)) {
            try {
                PrivacyConfig.update(new JSONObject(data), false);
            } catch (Throwable ignored) {
                PrivacyConfig.update(null, false);
            }
            return;
        }
        if (sessionId == -1 && instanceId < 0
                && "onCoreMediationPlatformEffects".equals(event)) {
            try {
                JSONObject effects = new JSONObject(data);
                if (effects.optInt("schema_version", 0) == 1
                        && "shared_rust".equals(effects.optString("owner"))
                        && "mediation_platform_effects".equals(effects.optString("kind"))
                        && effects.has("privacy_collection")) {
                    PrivacyConfig.update(effects.optJSONObject("privacy_collection"), true);
                }
            } catch (Throwable ignored) {
            }
        }
        if (CALLBACK_ADN_DEVICE_UPDATED.equals(event)) {
            persistAdnDid(data);
            return;
        }
        if (instanceId >= 0) {
            DirichletRuntime.getInstance().instanceCallbacks.dispatchEvent(instanceId, event, data);
            return;
        }
        // Telemetry batches are recorded on the runtime worker.
        if ("onCoreAdnTelemetryEvents".equals(event)) {
            DirichletRuntime.getInstance().postToWorker(() -> {
                try {
                    JSONArray events = new JSONArray(data == null ? "[]" : data);
                    for (int i = 0; i < events.length(); i++) {
                        com.tapsdk.tapad.internal.observability.Telemetry.recordNativeEvent(events.optJSONObject(i));
                    }
                } catch (Throwable ignored) {}
            });
            return;
        }
        // Global callbacks run on the runtime worker and re-check their registration before delivery.
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (sessionId == -1) {
            KeyValueCallback global = runtime.globalCallback(event);
            if (global != null) {
                runtime.postToWorker(() -> {
                    if (runtime.globalCallback(event) == global) {
                        global.onKeyValue(event, data);
                    }
                });
                return;
            }
        }
        if (sessionId >= -1) {
            KeyValueCallback session = runtime.instanceCallback(sessionId);
            if (session != null) {
                runtime.postToWorker(() -> {
                    if (runtime.instanceCallback(sessionId) != session) {
                        return;
                    }
                    if (isRuntimeAffineInstanceCallback(event)) {
                        session.onKeyValue(event, data);
                        return;
                    }
                    // Other instance callbacks are delivered on the main thread after a second ownership check.
                    mMainHandler.post(() -> {
                        if (runtime.instanceCallback(sessionId) == session) {
                            session.onKeyValue(event, data);
                        }
                    });
                });
            }
        }
    }

    /** callbackNative event carrying an updated ADN device id. */
    private static final String CALLBACK_ADN_DEVICE_UPDATED = "onAdnDidUpdated";

    /**
     * Stores a non-empty {@code adn_did} from the payload; empty values and malformed JSON are ignored.
     */
    private void persistAdnDid(String payload) {
        try {
            JSONObject object = new JSONObject(
                payload == null ? "{}" : payload);
            String adnDid = object.optString("adn_did", "");
            if (!TextUtils.isEmpty(adnDid)) {
                com.tapsdk.tapad.internal.utils.AdnDidStore
                    .getInstance(mContext).saveAdnDid(adnDid);
            }
        } catch (Throwable ignored) {}
    }

    private DownloadInteractionReporter mDownloadInteractionReporter;

    private static int parseDownloadCompletionToken(JSONObject config)
            throws DownloadPlanException, JSONException {
        if (!config.has(DOWNLOAD_EXECUTION_PLAN_FIELD)) {
            return 0;
        }
        Object value = config.get(DOWNLOAD_EXECUTION_PLAN_FIELD);
        if (!(value instanceof JSONObject)) {
            throw new JSONException("download execution plan must be an object");
        }
        JSONObject plan = (JSONObject) value;
        long version = requireJsonInteger(plan, "version");
        if (version != DOWNLOAD_EXECUTION_PLAN_VERSION) {
            throw new DownloadPlanException();
        }
        long token = requireJsonInteger(plan, "completionToken");
        if (token <= 0 || token > Integer.MAX_VALUE) {
            throw new JSONException("download completion token is out of range");
        }
        return (int) token;
    }

    private static long requireJsonInteger(JSONObject object, String key)
            throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException(key + " must be an integer");
        }
        return ((Number) value).longValue();
    }

    private AdvancedDownloadConfig normalizeAdvancedDownloadUrls(JSONObject config)
            throws JSONException {
        boolean multipleUrls = config.has("urls");
        boolean negotiated = multipleUrls || config.has("urlExpire");
        AdvancedDownloadConfig configured = new AdvancedDownloadConfig(multipleUrls, negotiated);
        long nowSeconds = System.currentTimeMillis() / 1000L;

        if (!multipleUrls) {
            Object value = config.get("url");
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                throw new JSONException("url must be a non-empty string");
            }
            long expiry;
            if (negotiated) {
                Object expiryValue = config.get("urlExpire");
                if (!(expiryValue instanceof Integer) && !(expiryValue instanceof Long)) {
                    throw new JSONException("urlExpire must be an integer");
                }
                expiry = normalizeApkExpiry(((Number) expiryValue).longValue(), nowSeconds);
            } else {
                expiry = Long.MAX_VALUE;
            }
            if (expiry > nowSeconds) {
                configured.urls.add((String) value);
                configured.expiries.add(expiry);
            }
        } else {
            Object urlsValue = config.get("urls");
            Object expiriesValue = config.get("urlExpires");
            if (!(urlsValue instanceof JSONArray) || !(expiriesValue instanceof JSONArray)) {
                throw new JSONException("urls and urlExpires must be arrays");
            }
            JSONArray urls = (JSONArray) urlsValue;
            JSONArray expiries = (JSONArray) expiriesValue;
            if (urls.length() == 0 || expiries.length() != urls.length()) {
                throw new JSONException("urls must be non-empty with aligned expiries");
            }
            Object canonicalValue = config.get("url");
            if (!(canonicalValue instanceof String) || ((String) canonicalValue).isEmpty()) {
                throw new JSONException("url must be a non-empty string");
            }
            for (int i = 0; i < urls.length(); i++) {
                Object urlValue = urls.get(i);
                Object expiryValue = expiries.get(i);
                if (!(urlValue instanceof String) || ((String) urlValue).isEmpty()) {
                    throw new JSONException("urls entries must be non-empty strings");
                }
                if (!(expiryValue instanceof Integer) && !(expiryValue instanceof Long)) {
                    throw new JSONException("urlExpires entries must be integers");
                }
                if (i == 0 && !canonicalValue.equals(urlValue)) {
                    throw new JSONException("url must equal urls[0]");
                }
                long expiry = normalizeApkExpiry(((Number) expiryValue).longValue(), nowSeconds);
                if (expiry > nowSeconds) {
                    configured.urls.add((String) urlValue);
                    configured.expiries.add(expiry);
                }
            }
        }
        if (configured.urls.isEmpty()) {
            throw new JSONException("no valid download URL at Host start time");
        }
        return configured;
    }

    // Values below the cutoff are seconds relative to now; larger values are absolute epoch seconds.
    private static long normalizeApkExpiry(long expiry, long nowSeconds) {
        if (expiry >= APK_RELATIVE_EXPIRY_CUTOFF_SECONDS) {
            return expiry;
        }
        if (expiry > 0 && nowSeconds > Long.MAX_VALUE - expiry) return Long.MAX_VALUE;
        if (expiry < 0 && nowSeconds < Long.MIN_VALUE - expiry) return Long.MIN_VALUE;
        return nowSeconds + expiry;
    }

    private com.tapsdk.tapad.internal.runtime.download.DownloadObserver runtimeDownloadObserver(
            int completionToken) {
        return new DownloadObserverImpl(completionToken);
    }

    private void reportDownloadInteractionSafely(JSONObject config, int result) {
        int owner = config.optInt("sessionId", -1);
        if (owner <= 0) return;
        try {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            int action = result > 0 ? 0 : 1;
            int instanceId = config.optInt("instanceId", -1);
            int surfaceId = config.optInt("surfaceId", -1);
            if (instanceId > 0 && surfaceId > 0) {
                runtime.dispatchEvent(16, new int[]{
                        action,
                        owner,
                        result,
                        instanceId,
                        surfaceId
                }, null);
                return;
            }
            runtime.dispatchEvent(16, new int[]{action, owner, result}, null);
        } catch (Throwable ignored) {
        }
    }

    private InteractionOwner extractInteractionOwner(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return new InteractionOwner(-1, -1, -1);
        }
        try {
            JSONObject json = new JSONObject(payload);
            return new InteractionOwner(
                    json.optInt("sessionId", -1),
                    json.optInt("instanceId", -1),
                    json.optInt("surfaceId", -1)
            );
        } catch (Throwable ignored) {
            return new InteractionOwner(-1, -1, -1);
        }
    }

}
