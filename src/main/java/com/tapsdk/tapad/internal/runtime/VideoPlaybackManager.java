/*
 * Runs one or more MediaPlayer instances keyed by integer ids, each held in a BundleSlot whose
 * flags (prepared, attached, playing, playRequested, resumeOnAttach, suspendedByHost, errored,
 * failed, released) decide what each call does. A play request is recorded until both a surface is
 * attached through onSurfaceReady and the player has prepared, and whichever of those happens last
 * starts playback. Player errors and prepare timeouts retry up to three times from a shared
 * counter before a terminal reportError. While a slot plays, a background thread polls its
 * position every 250 ms and posts progress to the main looper. Audio focus is taken when audible
 * playback starts. Release hands the MediaPlayer to a single daemon thread that returns it to the
 * shared MediaPlayerPool.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class VideoPlaybackManager {
    /**
     * One daemon worker thread, so player teardown leaves the caller's thread, runs in submission
     * order and does not keep the process alive.
     */
    public static final ExecutorService RELEASE_EXECUTOR =
            Executors.newSingleThreadExecutor((Runnable task) -> {
                Thread thread = new Thread(task, "DirichletVideoRelease");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * scheduleAttach posts attachWhenReady after this many milliseconds.
     */
    private static final int ATTACH_RETRY_DELAY_MS = 120;
    /**
     * Caps how often attachWhenReady recreates host content in one attach cycle. attachSurface and
     * onSurfaceReady set the counter back to zero.
     */
    private static final int MAX_ATTACH_ATTEMPTS = 3;

    /**
     * Every listener may be null, and each call site checks for null before calling it.
     */
    public IndexCallback completionListener;
    public StatusCallback errorListener;
    public StateCallback preparedListener;
    public CountCallback renderStartListener;
    public SizeCallback videoSizeListener;
    public ScaleCallback progressListener;
    public WarningListener warningListener;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps player id to slot. Most public methods lock on this map, but releaseInternal locks on
     * the slot itself.
     */
    public final SparseArray<BundleSlot> players = new SparseArray<>();
    public final AtomicInteger idSequence = new AtomicInteger(1);
    public final AudioManager audioManager;
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Reflects only the result of the last focus request, the focus callbacks and the abandon
     * calls; it is never queried from AudioManager.
     */
    public boolean hasAudioFocus = false;

    public VideoPlaybackManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Full gain restores each slot's own volume and resumes players the host had suspended. A
        // permanent loss pauses everything and gives focus up. A transient loss pauses but keeps
        // the focus flag. Ducking lowers each slot to 0.2 of its own volume.
        this.audioFocusListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasAudioFocus = true;
                    setVolumeAll(1.0f);
                    resumePendingPlayers();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    hasAudioFocus = false;
                    suspendAll(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    suspendAll(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setVolumeAll(0.2f);
                    break;
                default:
                    break;
            }
        };
        // Warms the shared player pool one second later on the main looper, so those MediaPlayer
        // constructions do not run inside this constructor.
        mainHandler.postDelayed(VideoPlaybackManager::initPlayerPool, 1000L);
    }

    /**
     * Returns 0 for an unknown or released id. Otherwise it returns the size last stored by
     * updateVideoSize, which never stores a non-positive size.
     */
    public final float getVideoWidth(int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || targetPlayer.released) return 0;
            return targetPlayer.videoWidth;
        }
    }

    public final float getVideoHeight(int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || targetPlayer.released) return 0;
            return targetPlayer.videoHeight;
        }
    }

    /**
     * Converts milliseconds to seconds, for example 15300 ms gives 15.3. It gives 0 when the slot
     * is not prepared, has errored, is released, or getDuration throws.
     */
    public final float getDuration(int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || !targetPlayer.prepared || targetPlayer.errored
                    || targetPlayer.released)
                return 0;

            int duration;
            try {
                duration = targetPlayer.player.getDuration();
            } catch (Exception e) {
                return 0;
            }
            return duration / 1000.0f;
        }
    }

    /**
     * Keeps the per-slot volume so setVolumeAll can scale from it later. Transient focus is
     * requested only when the slot is playing at an audible volume and focus is not already held.
     */
    public final void setVolume(float volume, int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || targetPlayer.released) return;
            targetPlayer.volume = volume;
            targetPlayer.player.setVolume(volume, volume);
            if (targetPlayer.playing && volume > 0.0f && !hasAudioFocus) {
                hasAudioFocus = audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        }
    }

    public final void play(int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || targetPlayer.released || targetPlayer.failed) return;
            // Play depends on state. A prepared, attached slot starts now. Any other case records
            // the request and, when needed, asks for a surface first, or prepares an attached slot
            // that a stop left without its source.
            if (targetPlayer.prepared && targetPlayer.attached && !targetPlayer.playing) {
                // A slot that is prepared, attached and already playing falls through every branch
                // and nothing happens.
                startPlayback(targetPlayer, playerId);
            } else if (targetPlayer.prepared && !targetPlayer.attached) {
                // Prepared but without a surface: onSurfaceReady will start it once attachSurface
                // gets a surface ready.
                targetPlayer.playRequested = true;
                attachSurface(targetPlayer, playerId);
            } else if (!targetPlayer.prepared) {
                // Not prepared: when attached with its source already set, the request just waits
                // for handlePrepared to start playback.
                targetPlayer.playRequested = true;
                if (!targetPlayer.attached) attachSurface(targetPlayer, playerId);
                else if (!targetPlayer.sourceSet && targetPlayer.dataSource != null) prepare(targetPlayer, playerId);
            }
        }
    }

    public final void pause(int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || targetPlayer.released) return;
            // Clearing both pending flags stops a later onSurfaceReady or handlePrepared from
            // restarting the slot after this pause.
            targetPlayer.playRequested = false;
            targetPlayer.resumeOnAttach = false;
            boolean actuallyPlaying = false;
            try {
                // The real player state is also checked, because the cached playing flag can be
                // false while the player still runs.
                actuallyPlaying = targetPlayer.player.isPlaying();
            } catch (Exception ignored) {
                // Keep the cached playing flag.
            }
            // The finally block always clears playing and stops the progress thread, whether pause
            // succeeds or throws.
            if (targetPlayer.playing || actuallyPlaying) {
                try {
                    targetPlayer.player.pause();
                } catch (Exception e) {
                    targetPlayer.playing = false;
                    targetPlayer.stopProgress = true;
                    Thread progressThread = targetPlayer.progressThread;
                    targetPlayer.progressThread = null;
                    if (progressThread != null) progressThread.interrupt();
                    return;
                } finally {
                    targetPlayer.playing = false;
                    targetPlayer.stopProgress = true;
                    Thread progressThread = targetPlayer.progressThread;
                    targetPlayer.progressThread = null;
                    if (progressThread != null) progressThread.interrupt();
                }
            }
        }
    }

    public final void stop(int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || targetPlayer.released) return;
            try {
                // A queued error retry is cancelled so it cannot prepare the slot again after the
                // stop.
                if (targetPlayer.retryRunnable != null) {
                    mainHandler.removeCallbacks(targetPlayer.retryRunnable);
                    targetPlayer.retryRunnable = null;
                }
                targetPlayer.errored = false;
                targetPlayer.playRequested = false;
                targetPlayer.resumeOnAttach = false;
                targetPlayer.player.stop();
                // A stopped player is prepared again from its source before it can play.
                targetPlayer.player.reset();
                // With sourceSet false, the next play on an attached slot calls prepare, and the
                // next onSurfaceReady also prepares again from dataSource.
                targetPlayer.sourceSet = false;
                targetPlayer.prepared = false;
            } catch (Exception e) {
                targetPlayer.playing = false;
                targetPlayer.stopProgress = true;
                Thread progressThread = targetPlayer.progressThread;
                targetPlayer.progressThread = null;
                if (progressThread != null) progressThread.interrupt();
                return;
            } finally {
                targetPlayer.playing = false;
                targetPlayer.stopProgress = true;
                Thread progressThread = targetPlayer.progressThread;
                targetPlayer.progressThread = null;
                if (progressThread != null) progressThread.interrupt();
            }
        }
    }

    public final void seekTo(float seconds, int playerId) {
        synchronized (players) {
            BundleSlot targetPlayer = players.get(playerId);
            if (targetPlayer == null || !targetPlayer.prepared || targetPlayer.released) return;
            // Seconds become whole milliseconds, truncated, for example 2.5 gives 2500. Slots that
            // are not prepared ignore the seek.
            targetPlayer.player.seekTo((int) (seconds * 1000));
        }
    }

    /**
     * Idempotent: the released flag is set under the slot's own lock, so a second call returns
     * early. Every callback and posted runnable that checks released then does nothing.
     */
    public final void releaseInternal(BundleSlot targetPlayer) {
        if (targetPlayer == null) return;

        MediaPlayer player;
        VideoHostView host;
        synchronized (targetPlayer) {
            if (targetPlayer.released) return;
            targetPlayer.released = true;
            targetPlayer.playRequested = false;
            targetPlayer.resumeOnAttach = false;
            targetPlayer.suspendedByHost = false;
            targetPlayer.playing = false;
            // Posted attach, timeout and retry runnables are removed so none of them touches the
            // slot after release.
            if (targetPlayer.pendingAttach != null) {
                mainHandler.removeCallbacks(targetPlayer.pendingAttach);
                targetPlayer.pendingAttach = null;
            }
            if (targetPlayer.prepareTimeout != null) {
                mainHandler.removeCallbacks(targetPlayer.prepareTimeout);
                targetPlayer.prepareTimeout = null;
            }
            if (targetPlayer.retryRunnable != null) {
                mainHandler.removeCallbacks(targetPlayer.retryRunnable);
                targetPlayer.retryRunnable = null;
            }
            targetPlayer.stopProgress = true;
            Thread thread = targetPlayer.progressThread;
            targetPlayer.progressThread = null;
            if (thread != null) {
                thread.interrupt();
            }

            // The player and host are taken out under the lock and cleared, so view removal and
            // player release happen outside it and only once.
            player = targetPlayer.player;
            host = targetPlayer.host;
            targetPlayer.player = null;
            targetPlayer.host = null;
            targetPlayer.dataSource = null;
        }

        removeViewOnMainThread(host);
        if (player != null) {
            // Release runs on RELEASE_EXECUTOR, off the calling thread.
            releasePlayerAsync(player);
        }
    }

    public final void releaseAll() {
        // Slots are copied and the map is cleared under the map lock. Each slot is then released
        // outside that lock, because releaseInternal takes each slot's own lock.
        List<BundleSlot> slots = new ArrayList<>();
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                BundleSlot targetPlayer = players.valueAt(i);
                if (targetPlayer != null) slots.add(targetPlayer);
            }
            players.clear();
        }
        for (BundleSlot slot : slots) {
            releaseInternal(slot);
        }
        // Focus is given up only after every slot has been released.
        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            hasAudioFocus = false;
        }

        MediaPlayerPool.getInstance().snapshot().toString();
    }

    /**
     * Tops the pool's idle list up towards three players, creating at most two per call. For
     * example, 0 idle gives min(2, 3) = 2, 2 idle gives 1, and 3 or more gives a value of 0 or
     * less, so the loop does not run.
     */
    public static void initPlayerPool() {
        MediaPlayerPool pool = MediaPlayerPool.getInstance();
        int needCreate;
        synchronized (pool.lock) {
            needCreate = Math.min(2, 3 - pool.idlePlayers.size());
        }
        List<MediaPlayer> created = new ArrayList<>();
        // Players are built outside the pool lock. A constructor failure stops creation but keeps
        // the players already built.
        for (int i = 0; i < needCreate; i++) {
            try { created.add(new MediaPlayer()); } catch (Exception e) { break; }
        }
        List<MediaPlayer> overflow = new ArrayList<>();
        // The size is checked again under the lock because the idle list may have grown since
        // needCreate was computed. Surplus players are destroyed after the lock is dropped.
        synchronized (pool.lock) {
            for (MediaPlayer player : created) {
                if (pool.idlePlayers.size() < 3) {
                    pool.idlePlayers.offer(player);
                } else {
                    overflow.add(player);
                }
            }
        }
        for (MediaPlayer player : overflow) {
            pool.destroy(player);
        }
    }

    /**
     * Handles loss of the slot's surface. An idle slot only gets a reattach scheduled. A playing
     * slot is paused, marked resumeOnAttach so onSurfaceReady resumes it, and its progress thread
     * is stopped before a reattach is scheduled.
     */
    public static void onPauseOnDetach(VideoPlaybackManager manager, int playerId,
                                       BundleSlot targetPlayer, int generation) {
        // Clears rendering so that markRendering fires renderStartListener again once frames
        // resume.
        resetSurfaceState(targetPlayer);
        if (!targetPlayer.attached && !targetPlayer.playing) {
            manager.scheduleAttach(targetPlayer, playerId, generation);
            return;
        }
        // attached is cleared before the pause, so play and startPlayback treat the slot as
        // needing a surface from here on.
        targetPlayer.attached = false;
        if (!targetPlayer.playing) {
            manager.scheduleAttach(targetPlayer, playerId, generation);
            return;
        }
        try {
            // A failed pause is ignored, and the slot is still marked for resume.
            targetPlayer.player.pause();
        } catch (Exception ignored) {
        }
        targetPlayer.resumeOnAttach = true;
        targetPlayer.playing = false;
        targetPlayer.stopProgress = true;
        Thread progressThread = targetPlayer.progressThread;
        targetPlayer.progressThread = null;
        if (progressThread != null) {
            progressThread.interrupt();
        }
        manager.scheduleAttach(targetPlayer, playerId, generation);
    }

    /**
     * Called when a surface is ready. It cancels any pending attach retry, resets the attempt
     * counter and marks the slot attached, then either prepares a slot without a source or starts
     * or resumes a prepared slot that has a pending request.
     */
    public static void onSurfaceReady(int playerId, BundleSlot targetPlayer, VideoPlaybackManager manager) {
        if (targetPlayer.failed) return;
        if (targetPlayer.pendingAttach != null) {
            manager.mainHandler.removeCallbacks(targetPlayer.pendingAttach);
            targetPlayer.pendingAttach = null;
        }
        targetPlayer.attachAttempts = 0;
        targetPlayer.attached = true;
        // After this prepare, handlePrepared starts playback when playRequested is set, because
        // attached is already true.
        if (!targetPlayer.sourceSet && targetPlayer.dataSource != null) {
            manager.prepare(targetPlayer, playerId);
            return;
        }
        if (targetPlayer.prepared && (targetPlayer.playRequested || targetPlayer.resumeOnAttach)) {
            // resumeOnAttach is set only by onPauseOnDetach and resumePendingPlayers, and it takes
            // the resume path instead of startPlayback.
            boolean resume = targetPlayer.resumeOnAttach;
            targetPlayer.playRequested = false;
            targetPlayer.resumeOnAttach = false;
            if (resume) {
                if (!targetPlayer.released && !targetPlayer.failed) {
                    if (!targetPlayer.attached) {
                        targetPlayer.resumeOnAttach = true;
                        return;
                    }
                    // Unlike startPlayback, this path does not request audio focus.
                    try {
                        targetPlayer.player.seekTo(targetPlayer.player.getCurrentPosition());
                        targetPlayer.player.start();
                        targetPlayer.playing = true;
                        manager.startProgressTimer(targetPlayer, playerId);
                    } catch (Exception e) {
                        // A failed resume is terminal for the slot, not retried.
                        manager.reportError(playerId, targetPlayer, -1, "Failed to resume playback", e);
                    }
                }
            } else {
                manager.startPlayback(targetPlayer, playerId);
            }
        }
    }

    public final void onHostPause() {
        // Pauses playing slots and marks them suspendedByHost, but keeps audio focus.
        suspendAll(false);
    }

    public final void onHostResume() {
        // Restarts only the slots that suspendAll marked suspendedByHost and that are still
        // prepared.
        resumePendingPlayers();
    }

    /**
     * Every listener captures this slot and id, and each one checks released and failed first, so
     * callbacks after release or failure are ignored.
     */
    public final void bindListeners(BundleSlot targetPlayer, int playerId) {
        targetPlayer.player.setOnPreparedListener(mp -> handlePrepared(targetPlayer, playerId, mp));
        targetPlayer.player.setOnCompletionListener(mp -> handleCompletion(targetPlayer, playerId, mp));
        targetPlayer.player.setOnErrorListener(
                (mp, error, extra) -> handleError(targetPlayer, playerId, mp, error, extra));
        targetPlayer.player.setOnInfoListener((mp, what, extra) -> {
            if (targetPlayer.released || targetPlayer.failed) return false;
            // Only the rendering-start event is consumed; every other info event returns false.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                markRendering(targetPlayer, playerId);
                return true;
            }
            return false;
        });

        targetPlayer.player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (targetPlayer.released || targetPlayer.failed) return;
            updateVideoSize(playerId, targetPlayer, width, height);
        });
    }

    /**
     * Cancels the prepare timeout, marks the slot prepared, pushes the reported size, notifies,
     * then starts playback only if a play request is pending and a surface is attached. Without a
     * surface, playRequested stays set for onSurfaceReady.
     */
    public final void handlePrepared(BundleSlot targetPlayer, int playerId, MediaPlayer mp) {
        if (targetPlayer.released || targetPlayer.failed) return;
        if (targetPlayer.prepareTimeout != null) {
            mainHandler.removeCallbacks(targetPlayer.prepareTimeout);
            targetPlayer.prepareTimeout = null;
        }
        targetPlayer.prepared = true;
        updateVideoSize(playerId, targetPlayer, mp.getVideoWidth(), mp.getVideoHeight());
        if (preparedListener != null) {
            preparedListener.onPrepared(playerId);
        }
        if (targetPlayer.playRequested && targetPlayer.attached) {
            targetPlayer.playRequested = false;
            startPlayback(targetPlayer, playerId);
        }
    }

    public final void handleCompletion(BundleSlot targetPlayer, int playerId, MediaPlayer mp) {
        if (targetPlayer.released || targetPlayer.failed) return;
        // A looping slot restarts from zero without notifying completionListener. playing stays
        // true, so the progress thread keeps running.
        if (targetPlayer.looping) {
            try {
                mp.seekTo(0);
                mp.start();
            } catch (Exception e) {
                reportError(playerId, targetPlayer, -1, "Failed to restart looping playback", e);
            }
            return;
        }
        targetPlayer.playing = false;
        targetPlayer.stopProgress = true;
        Thread progressThread = targetPlayer.progressThread;
        targetPlayer.progressThread = null;
        if (progressThread != null) {
            progressThread.interrupt();
        }
        if (completionListener != null) {
            completionListener.onCompletion(playerId);
        }
    }

    /**
     * Always returns true, which tells MediaPlayer the error was handled, so it does not also call
     * the completion listener.
     */
    public final boolean handleError(BundleSlot targetPlayer, int playerId,
                                     MediaPlayer mp, int errorCode, int errorExtra) {
        if (targetPlayer.released || targetPlayer.failed) return true;
        if (targetPlayer.prepareTimeout != null) {
            mainHandler.removeCallbacks(targetPlayer.prepareTimeout);
            targetPlayer.prepareTimeout = null;
        }

        // A second error that arrives before the scheduled retry has run is ignored.
        if (targetPlayer.errored) return true;
        // Whether the slot was active or wanted to play is folded into playRequested, so the
        // retried prepare starts playback again through handlePrepared or onSurfaceReady.
        boolean wasActive = targetPlayer.playing || targetPlayer.playRequested
                || targetPlayer.resumeOnAttach || targetPlayer.suspendedByHost;

        targetPlayer.errored = true;
        targetPlayer.prepared = false;
        targetPlayer.playing = false;
        resetSurfaceState(targetPlayer);
        targetPlayer.playRequested = wasActive;
        targetPlayer.resumeOnAttach = false;
        targetPlayer.stopProgress = true;
        Thread progressThread = targetPlayer.progressThread;
        targetPlayer.progressThread = null;
        if (progressThread != null) progressThread.interrupt();
        // With retryCount at 0, 1 and 2, a warning is sent and a retry is posted after 1 s, 2 s
        // and 3 s. At 3 the error becomes terminal. markRendering sets the count back to 0.
        if (targetPlayer.retryCount < 3) {
            String errorMsg = "Error code: " + errorCode + ", extra: " + errorExtra;
            if (warningListener != null) {
                warningListener.onWarning(playerId, errorCode, errorMsg);
            }
            long delay = 1000L * (++targetPlayer.retryCount);
            if (targetPlayer.retryRunnable != null) {
                mainHandler.removeCallbacks(targetPlayer.retryRunnable);
                targetPlayer.retryRunnable = null;
            }
            // The runnable clears its own reference first, so stop and reportError do not try to
            // remove a runnable that has already run.
            targetPlayer.retryRunnable = () -> {
                targetPlayer.retryRunnable = null;
                if (!targetPlayer.released && !targetPlayer.failed) {
                    retryPrepare(targetPlayer, playerId);
                }
            };
            mainHandler.postDelayed(targetPlayer.retryRunnable, delay);
        } else {
            reportError(playerId, targetPlayer, errorCode,
                    "Error code: " + errorCode + ", extra: " + errorExtra, null);
        }
        return true;
    }

    /**
     * Sets the source, arms a 30-second timeout before prepareAsync so handlePrepared or
     * handleError can cancel it, then prepares asynchronously. Any exception from setDataSource or
     * prepareAsync is terminal through reportError.
     */
    public final void prepare(BundleSlot targetPlayer, int playerId) {
        if (targetPlayer.released || targetPlayer.failed) return;
        try {
            String dataSource = targetPlayer.dataSource;
            // Prefer a local copy of the source; keep the original one if that fails.
            try {
                dataSource = LocalAssets.toLocalFile(dataSource).getAbsolutePath();
            } catch (IOException e) {
            }
            targetPlayer.player.setDataSource(dataSource);
            targetPlayer.sourceSet = true;
            targetPlayer.prepareTimeout = () -> onPrepareTimeout(targetPlayer, playerId);
            mainHandler.postDelayed(targetPlayer.prepareTimeout, 30_000L);
            targetPlayer.player.prepareAsync();
        } catch (Exception e) {
            reportError(playerId, targetPlayer, -1, "Failed to set data source", e);
        }
    }

    /**
     * Shares retryCount with handleError, so timeouts and errors together allow three retries. A
     * timeout retries at once instead of after a delay.
     */
    public final void onPrepareTimeout(BundleSlot targetPlayer, int playerId) {
        if (targetPlayer.prepared || targetPlayer.released || targetPlayer.failed) return;
        if (targetPlayer.retryCount < 3) {
            if (warningListener != null) {
                warningListener.onWarning(playerId, -1, "Prepare timeout");
            }
            targetPlayer.retryCount++;
            retryPrepare(targetPlayer, playerId);
        } else {
            reportError(playerId, targetPlayer, -1, "Prepare timeout", null);
        }
    }

    /**
     * Resets the player to idle. playRequested is saved across the reset so a pending play
     * survives the retry.
     */
    public final void retryPrepare(BundleSlot targetPlayer, int playerId) {
        if (targetPlayer.released || targetPlayer.failed) return;
        try {
            boolean shouldPlay = targetPlayer.playRequested;
            targetPlayer.player.reset();
            targetPlayer.sourceSet = false;
            targetPlayer.prepared = false;
            resetSurfaceState(targetPlayer);
            targetPlayer.errored = false;
            targetPlayer.playRequested = shouldPlay;
            // Without a surface nothing is prepared here; onSurfaceReady later prepares, because
            // sourceSet is false and dataSource is still set.
            if (targetPlayer.attached) {
                prepare(targetPlayer, playerId);
            }
        } catch (Exception e) {
            // errored is cleared before reportError so the failure is reported as terminal, not
            // swallowed.
            targetPlayer.errored = false;
            reportError(playerId, targetPlayer, -1, "Failed to retry playback", e);
        }
    }

    public final void reportError(int playerId, BundleSlot targetPlayer,
                                  int errorCode, String errorMsg, Throwable throwable) {
        // Re-posts itself to the main looper, so slot state changes and errorListener calls happen
        // on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> reportError(playerId, targetPlayer, errorCode, errorMsg, throwable));
            return;
        }
        if (targetPlayer == null || targetPlayer.released || targetPlayer.failed) return;
        // failed is terminal: almost every method returns early on it, and a second reportError
        // for the same slot returns before notifying again.
        targetPlayer.failed = true;
        targetPlayer.errored = true;
        targetPlayer.prepared = false;
        targetPlayer.playing = false;
        resetSurfaceState(targetPlayer);
        targetPlayer.playRequested = false;
        targetPlayer.resumeOnAttach = false;
        targetPlayer.suspendedByHost = false;

        // Every posted runnable for the slot is cancelled so no retry, timeout or attach runs
        // after the failure.
        if (targetPlayer.pendingAttach != null) {
            mainHandler.removeCallbacks(targetPlayer.pendingAttach);
            targetPlayer.pendingAttach = null;
        }
        if (targetPlayer.prepareTimeout != null) {
            mainHandler.removeCallbacks(targetPlayer.prepareTimeout);
            targetPlayer.prepareTimeout = null;
        }
        if (targetPlayer.retryRunnable != null) {
            mainHandler.removeCallbacks(targetPlayer.retryRunnable);
            targetPlayer.retryRunnable = null;
        }
        targetPlayer.stopProgress = true;
        Thread progressThread = targetPlayer.progressThread;
        targetPlayer.progressThread = null;
        if (progressThread != null) progressThread.interrupt();
        if (errorListener != null) {
            errorListener.onError(playerId, errorCode, errorMsg);
        }
    }

    /**
     * Returns true once the render start has been handled, or earlier, or when the slot is
     * released or failed. It returns false when the slot is not ready yet. The first success shows
     * the host content, resets retryCount to 0 and notifies renderStartListener once until
     * resetSurfaceState clears rendering.
     */
    public final boolean markRendering(BundleSlot targetPlayer, int playerId) {
        if (targetPlayer.released || targetPlayer.failed) return true;
        if (targetPlayer.rendering) return true;
        if (!targetPlayer.prepared || targetPlayer.errored) return false;
        // A texture-view slot counts as rendering only while it is attached and playing.
        if (targetPlayer.textureView && (!targetPlayer.attached || !targetPlayer.playing)) {
            return false;
        }
        targetPlayer.rendering = true;
        if (targetPlayer.host != null) {
            targetPlayer.host.showContent();
        }
        targetPlayer.retryCount = 0;
        if (renderStartListener != null) {
            renderStartListener.onRenderStart(playerId);
        }
        return true;
    }

    public final void resumePendingPlayers() {
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                int playerId = players.keyAt(i);
                BundleSlot targetPlayer = players.valueAt(i);
                // Only slots marked by suspendAll are considered. The mark is cleared on both
                // paths so each suspension resumes at most once.
                if (targetPlayer != null && targetPlayer.suspendedByHost
                        && targetPlayer.prepared
                        && !targetPlayer.released && !targetPlayer.failed) {
                    if (targetPlayer.attached) {
                        startPlayback(targetPlayer, playerId);
                    } else {
                        // A slot without a surface resumes through the resumeOnAttach path in
                        // onSurfaceReady once attachSurface succeeds.
                        targetPlayer.resumeOnAttach = true;
                        attachSurface(targetPlayer, playerId);
                    }
                    targetPlayer.suspendedByHost = false;
                }
            }
        }
    }

    /**
     * Pauses every playing slot and stops its progress thread. Only a slot whose pause succeeds is
     * marked suspendedByHost, so one whose pause threw is not resumed later.
     */
    public final void suspendAll(boolean abandonAudioFocus) {
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                BundleSlot targetPlayer = players.valueAt(i);
                if (targetPlayer != null && targetPlayer.playing
                        && !targetPlayer.released && !targetPlayer.failed) {
                    try {
                        targetPlayer.player.pause();
                        targetPlayer.suspendedByHost = true;
                    } catch (Exception e) {
                        targetPlayer.playing = false;
                        targetPlayer.stopProgress = true;
                        Thread progressThread = targetPlayer.progressThread;
                        targetPlayer.progressThread = null;
                        if (progressThread != null) progressThread.interrupt();
                    } finally {
                        targetPlayer.playing = false;
                        targetPlayer.stopProgress = true;
                        Thread progressThread = targetPlayer.progressThread;
                        targetPlayer.progressThread = null;
                        if (progressThread != null) progressThread.interrupt();
                    }
                }
            }
        }
        // Focus is abandoned only on permanent loss, not on a host pause or a transient loss.
        if (abandonAudioFocus && hasAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            hasAudioFocus = false;
        }
    }

    /**
     * Without a surface it only records the request. Focus is requested only for an audible slot.
     * A failed start is terminal through reportError.
     */
    public final void startPlayback(BundleSlot targetPlayer, int playerId) {
        if (targetPlayer.released || targetPlayer.failed) return;
        if (!targetPlayer.attached) {
            targetPlayer.playRequested = true;
            return;
        }
        if (targetPlayer.volume > 0.0f && !hasAudioFocus) {
            hasAudioFocus = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        try {
            targetPlayer.player.start();
            targetPlayer.playing = true;
            startProgressTimer(targetPlayer, playerId);
        } catch (Exception e) {
            reportError(playerId, targetPlayer, -1, "Failed to start playback", e);
        }
    }

    /**
     * Any earlier progress thread is stopped first, so each slot has at most one current thread.
     * The new thread checks that it is still the slot's progressThread and exits once it has been
     * replaced.
     */
    public final void startProgressTimer(BundleSlot targetPlayer, int playerId) {
        targetPlayer.stopProgress = true;
        Thread oldThread = targetPlayer.progressThread;
        targetPlayer.progressThread = null;
        if (oldThread != null) oldThread.interrupt();
        if (targetPlayer.released || targetPlayer.failed) return;
        targetPlayer.stopProgress = false;
        targetPlayer.progressThread = new Thread(() -> {
            Thread ownThread = Thread.currentThread();
            while (true) {
                try {
                    if (targetPlayer.stopProgress || targetPlayer.progressThread != ownThread
                            || !targetPlayer.playing || targetPlayer.released || targetPlayer.failed) {
                        break;
                    }
                    // Positions are converted to seconds, for example 1250 ms gives 1.25. Polling
                    // happens every 250 ms, so at most about four updates per second are posted.
                    if (targetPlayer.prepared && !targetPlayer.errored) {
                        float progress = targetPlayer.player.getCurrentPosition() / 1000.0f;
                        float duration = targetPlayer.player.getDuration() / 1000.0f;
                        // Non-texture slots get no reliable render-start signal here, so the first
                        // poll at or past 0.05 s of playback (50 ms) marks the slot as rendering.
                        final boolean shouldMarkRendering = !targetPlayer.rendering
                                && !targetPlayer.textureView
                                && progress >= 0.05f;
                        mainHandler.post(() -> {
                            // The posted task checks the slot again on the main thread, so updates
                            // from a thread replaced or stopped in the meantime are dropped.
                            if (targetPlayer.released || targetPlayer.failed
                                    || targetPlayer.stopProgress
                                    || targetPlayer.progressThread != ownThread) return;
                            if (shouldMarkRendering) {
                                markRendering(targetPlayer, playerId);
                            }
                            if (progressListener != null) {
                                progressListener.onProgress(playerId, progress, duration);
                            }
                        });
                    }
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    // Restores the interrupt status before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other failure while polling is reported as terminal, but only if this
                    // thread is still the slot's current, playing progress thread.
                    mainHandler.post(() -> {
                        if (!targetPlayer.released && !targetPlayer.failed
                                && !targetPlayer.stopProgress && targetPlayer.playing
                                && targetPlayer.progressThread == ownThread) {
                            reportError(playerId, targetPlayer, -1, "Failed to query playback progress", e);
                        }
                    });
                    break;
                }
            }
        });
        targetPlayer.progressThread.start();
    }

    public final void setVolumeAll(float volume) {
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                BundleSlot targetPlayer = players.valueAt(i);
                if (targetPlayer != null && !targetPlayer.released) {
                    // Scales by each slot's stored volume without changing it. For example, a slot
                    // at 0.5 plays at 0.1 while ducked (0.2) and back at 0.5 on full gain.
                    targetPlayer.player.setVolume(volume * targetPlayer.volume, volume * targetPlayer.volume);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Release helpers
    // -------------------------------------------------------------------------

    public final void releasePlayerAsync(MediaPlayer player) {
        // Returns immediately; the player is released later on RELEASE_EXECUTOR's thread.
        RELEASE_EXECUTOR.execute(() -> releasePlayer(player));
    }

    /**
     * Removes every listener so no callback reaches a released slot, detaches the display and
     * surface, then recycles the player into the shared pool. Each step runs even if an earlier
     * one throws.
     */
    public final void releasePlayer(MediaPlayer player) {
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnTimedTextListener(null);
        } catch (Throwable t) {
            // Listener clearing is best effort. Keep release going.
        }
        try {
            player.setDisplay(null);
        } catch (Throwable t) {
            // Ignore display detach failures during aggressive release.
        }
        try {
            player.setSurface(null);
        } catch (Throwable t) {
            // Ignore surface detach failures during aggressive release.
        }
        try {
            MediaPlayerPool.getInstance().recycle(player);
        } catch (Throwable t) {
            // Fall back to dropping the player from the pool and destroying it.
            MediaPlayerPool pool = MediaPlayerPool.getInstance();
            // When recycling throws, the player is removed from both pool lists under the pool
            // lock and then destroyed outside it.
            if (player != null) {
                synchronized (pool.lock) {
                    pool.activePlayers.remove(player);
                    pool.idlePlayers.remove(player);
                }
                pool.destroy(player);
            }
        }
    }

    /**
     * View removal must run on the main thread; it runs inline when already there and is posted
     * otherwise.
     */
    public final void removeViewOnMainThread(View view) {
        if (view == null) return;
        Runnable task = () -> removeViewSafely(view);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * A VideoHostView is first flagged destroyed and has its surface listener, content and
     * background cleared. Then any view loses its click and touch listeners and is removed from a
     * ViewGroup parent.
     */
    public static void removeViewSafely(View view) {
        if (view instanceof VideoHostView) {
            VideoHostView host = (VideoHostView) view;
            host.destroyed = true;
            host.pendingRecreate = false;
            host.surfaceListener = null;
            host.removeContentView();
            host.clearBackground();
        }
        view.setOnClickListener(null);
        view.setOnTouchListener(null);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public final void scheduleAttach(BundleSlot targetPlayer, int playerId, int generation) {
        // Texture-view slots never use this delayed attach path.
        if (targetPlayer.textureView || targetPlayer.released || targetPlayer.failed) return;
        // Only schedule attach if the player had a source set, was prepared,
        // or has playback pending.
        if (!(targetPlayer.sourceSet || targetPlayer.prepared
                || targetPlayer.playRequested || targetPlayer.resumeOnAttach)) return;
        // Requests made for an older host generation are dropped. That also makes host non-null
        // below, because isCurrentGeneration is false for a null host.
        if (!isCurrentGeneration(targetPlayer, generation)) return;
        VideoHostView host = targetPlayer.host;
        if (host != null && !host.canRender()) return;
        // Replacing any queued attach keeps at most one attach runnable pending per slot.
        if (targetPlayer.pendingAttach != null) {
            mainHandler.removeCallbacks(targetPlayer.pendingAttach);
            targetPlayer.pendingAttach = null;
        }
        targetPlayer.pendingAttach = () ->
                attachWhenReady(targetPlayer, playerId, generation);
        mainHandler.postDelayed(
                targetPlayer.pendingAttach,
                ATTACH_RETRY_DELAY_MS);
    }

    /**
     * Each run uses one attempt and recreates the host content. If the host's new generation still
     * matches, the host is in a window and no surface has arrived yet, it schedules itself again.
     * Attempts go 0 to 1 to 2 to 3, and the fourth run returns without recreating.
     */
    public final void attachWhenReady(BundleSlot targetPlayer, int playerId, int generation) {
        targetPlayer.pendingAttach = null;
        if (targetPlayer.released || targetPlayer.failed || targetPlayer.textureView) return;
        // isCurrentGeneration is evaluated before canRender, so canRender is only called on a
        // non-null host.
        if (targetPlayer.attached || !isCurrentGeneration(targetPlayer, generation)
                || !targetPlayer.host.canRender()) {
            return;
        }
        if (targetPlayer.attachAttempts >= MAX_ATTACH_ATTEMPTS) return;
        targetPlayer.attachAttempts++;
        targetPlayer.host.recreateContent();
        if (isCurrentGeneration(targetPlayer, targetPlayer.host.getGeneration())
                && targetPlayer.host.isAttachedToWindow()
                && !targetPlayer.attached) {
            scheduleAttach(targetPlayer, playerId, targetPlayer.host.getGeneration());
        }
    }

    /**
     * Begins a fresh attach cycle with three attempts at the host's current generation. A slot
     * without a host is left alone.
     */
    public final void attachSurface(BundleSlot targetPlayer, int playerId) {
        if (targetPlayer.released || targetPlayer.failed || targetPlayer.textureView) return;
        if (targetPlayer.host == null) return;
        targetPlayer.attachAttempts = 0;
        scheduleAttach(targetPlayer, playerId, targetPlayer.host.getGeneration());
    }

    /**
     * False for a null or released slot, a missing host, or a host whose generation has moved on.
     */
    public static boolean isCurrentGeneration(BundleSlot targetPlayer, int generation) {
        if (targetPlayer == null || targetPlayer.released) return false;
        VideoHostView host = targetPlayer.host;
        return host != null && host.getGeneration() == generation;
    }

    /**
     * Clears rendering so the next render start notifies again. For texture-view slots with a
     * host, it also calls captureFrameBackground on that host.
     */
    public static void resetSurfaceState(BundleSlot targetPlayer) {
        if (targetPlayer == null) return;
        targetPlayer.rendering = false;
        if (targetPlayer.textureView && targetPlayer.host != null) {
            targetPlayer.host.captureFrameBackground();
        }
    }

    public final void updateVideoSize(int playerId, BundleSlot targetPlayer, int width, int height) {
        // Non-positive sizes are ignored, so getVideoWidth and getVideoHeight never report them.
        if (width <= 0 || height <= 0) return;
        // An unchanged size still relays out the host but does not call videoSizeListener. For
        // example, reporting 1280x720 twice gives one onSize call and two layouts.
        if (targetPlayer.videoWidth == width && targetPlayer.videoHeight == height) {
            // Re-apply the size to the host even when it hasn't changed.
            VideoHostView host = targetPlayer.host;
            if (host != null) {
                host.videoWidth = width;
                host.videoHeight = height;
                host.layoutContent(host.contentView);
            }
            return;
        }
        targetPlayer.videoWidth = width;
        targetPlayer.videoHeight = height;
        VideoHostView host = targetPlayer.host;
        if (host != null) {
            host.videoWidth = width;
            host.videoHeight = height;
            host.layoutContent(host.contentView);
        }
        if (videoSizeListener != null) {
            videoSizeListener.onSize(playerId, width, height);
        }
    }
}
