/*
 * Decodes the guest's transfer commands and runs each fetch on two daemon worker threads, handing
 * each encoded result to the sink. execute reads the 8-byte header and then, under this object's
 * monitor, either cancels and drops the transfer with that id or registers a new transfer and
 * submits it. AssetTransfer.run takes the same monitor to remove itself before it delivers, so a
 * cancelled or replaced transfer sends nothing. Once shutdown is true, every command is ignored.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the guest's asset transfer commands (layout in AssetTransfer) on its workers and hands
 * each result to the sink. Its own monitor guards shutdown and transfers.
 */
public final class AssetTransferExecutor {
    /** Receives each encoded transfer result. */
    public interface Sink {
        void deliver(byte[] result);
    }

    final Sink sink;
    private final Context context;
    public boolean shutdown;
    public final Map<Integer, AssetTransfer> transfers = new HashMap<>();
    public final ExecutorService workers = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "tapad-asset");
        thread.setDaemon(true);
        return thread;
    });

    public AssetTransferExecutor(Context context, Sink sink) {
        // Holding the application context rather than the caller's keeps a transfer from pinning
        // an activity.
        this.context = context.getApplicationContext();
        this.sink = sink;
    }

    public void execute(byte[] command) {
        // A null command, or one shorter than the header, is dropped and gets no result.
        if (command == null || command.length < AssetTransfer.HEADER_BYTES) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(command);
        int op = buffer.getInt();
        int id = buffer.getInt();
        synchronized (this) {
            if (shutdown) {
                return;
            }
            // Any op other than OP_CANCEL or OP_FETCH does nothing.
            if (op == AssetTransfer.OP_CANCEL) {
                AssetTransfer transfer = transfers.remove(id);
                if (transfer != null) {
                    transfer.cancel();
                }
            } else if (op == AssetTransfer.OP_FETCH) {
                // Every byte after the header is the source, so an empty tail gives an empty
                // string.
                String source = new String(command, AssetTransfer.HEADER_BYTES,
                        command.length - AssetTransfer.HEADER_BYTES, StandardCharsets.UTF_8);
                AssetTransfer transfer = new AssetTransfer(this, context, id, source);
                // A fetch that reuses a live id replaces it, and the earlier transfer is cancelled
                // so that only the newest one delivers.
                AssetTransfer previous = transfers.put(id, transfer);
                if (previous != null) {
                    previous.cancel();
                }
                transfer.future = workers.submit(transfer);
            }
        }
    }
}
