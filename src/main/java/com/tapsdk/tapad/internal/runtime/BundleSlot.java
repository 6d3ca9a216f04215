package com.tapsdk.tapad.internal.runtime;

import android.media.MediaPlayer;

/**
 * The state of one guest video: its player, host view and source, and the flags
 * VideoPlaybackManager's state machine keeps for it. The flags the progress thread reads are
 * volatile.
 */
public final class BundleSlot {
    public volatile MediaPlayer player;
    public VideoHostView host;
    public String dataSource;
    /** The host is a TextureView (guest controls mode 1) rather than a SurfaceView. */
    public boolean textureView;
    public boolean looping;

    public boolean sourceSet;
    public volatile boolean prepared;
    public boolean attached;
    public volatile boolean playing;
    public boolean playRequested;
    public boolean resumeOnAttach;
    public boolean suspendedByHost;
    public volatile boolean errored;
    public volatile boolean failed;
    public volatile boolean released;
    public volatile boolean rendering;
    public boolean paused;

    public volatile boolean stopProgress;
    public volatile Thread progressThread;
    public Runnable pendingAttach;
    public Runnable prepareTimeout;
    public Runnable retryRunnable;

    public int retryCount;
    public int attachAttempts;
    public int videoWidth;
    public int videoHeight;
    /** The player's volume, 1 as set on a new player. */
    public float volume = 1.0f;
}
