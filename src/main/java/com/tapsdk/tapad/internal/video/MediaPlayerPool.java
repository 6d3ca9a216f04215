package com.tapsdk.tapad.internal.video;

import android.media.MediaPlayer;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * A warm pool of at most 3 idle MediaPlayers, reset and ready for a new source, and the set of
 * players handed out. lock guards both.
 */
public final class MediaPlayerPool {
    private static final int MAX_IDLE = 3;
    private static final MediaPlayerPool INSTANCE = new MediaPlayerPool();

    public final Object lock = new Object();
    public final ArrayDeque<MediaPlayer> idlePlayers = new ArrayDeque<>();
    public final Set<MediaPlayer> activePlayers = new HashSet<>();

    public static MediaPlayerPool getInstance() {
        return INSTANCE;
    }

    /** An idle player, or a new one when none is idle. */
    public MediaPlayer acquire() {
        MediaPlayer player;
        synchronized (lock) {
            player = idlePlayers.poll();
        }
        if (player == null) {
            player = new MediaPlayer();
        }
        synchronized (lock) {
            activePlayers.add(player);
        }
        return player;
    }

    /** Resets a player that is no longer used and keeps it idle, or destroys it when 3 are idle. */
    public void recycle(MediaPlayer player) {
        player.reset();
        boolean kept;
        synchronized (lock) {
            activePlayers.remove(player);
            kept = idlePlayers.size() < MAX_IDLE;
            if (kept) {
                idlePlayers.offer(player);
            }
        }
        if (!kept) {
            destroy(player);
        }
    }

    public void destroy(MediaPlayer player) {
        try {
            player.release();
        } catch (Throwable ignored) {
            // Already released or in a state that cannot release; nothing more to free.
        }
    }

    /** Pool counts, for diagnostics. */
    public String snapshot() {
        synchronized (lock) {
            return "idle=" + idlePlayers.size() + ", active=" + activePlayers.size();
        }
    }
}
