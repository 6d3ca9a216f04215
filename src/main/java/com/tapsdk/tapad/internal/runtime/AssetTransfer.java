package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.image.ImageLoader;
import com.tapsdk.tapad.internal.runtime.image.ImageUriResolver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

/**
 * One asset transfer run by AssetTransferExecutor, and the layout of the guest's transfer commands
 * and results (all integers big-endian):
 * <pre>
 * command: int32 op, int32 transferId, then for OP_FETCH the UTF-8 source
 *          (http(s) URL, file path or URI, asset:///path, content: URI)
 * result:  int32 transferId, int32 status (STATUS_OK / STATUS_FAILED), then the asset's bytes
 *          (STATUS_OK) or a UTF-8 error message (STATUS_FAILED)
 * </pre>
 * OP_CANCEL stops a transfer; a cancelled transfer sends no result.
 */
public final class AssetTransfer implements Runnable {
    public static final int OP_FETCH = 1;
    public static final int OP_CANCEL = 2;
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = 1;
    public static final int HEADER_BYTES = 8;

    final int id;
    private final String source;
    private final Context context;
    private final AssetTransferExecutor executor;
    private volatile boolean cancelled;
    volatile Future<?> future;

    AssetTransfer(AssetTransferExecutor executor, Context context, int id, String source) {
        this.executor = executor;
        this.context = context;
        this.id = id;
        this.source = source;
    }

    public static byte[] command(int op, int transferId, String source) {
        byte[] text = source == null ? new byte[0] : source.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(HEADER_BYTES + text.length).putInt(op).putInt(transferId).put(text).array();
    }

    public static byte[] result(int transferId, int status, byte[] payload) {
        return ByteBuffer.allocate(HEADER_BYTES + payload.length).putInt(transferId).putInt(status).put(payload).array();
    }

    public void cancel() {
        cancelled = true;
        Future<?> running = future;
        if (running != null) {
            running.cancel(true);
        }
    }

    @Override
    public void run() {
        int status;
        byte[] payload;
        try {
            payload = ImageLoader.readBytes(context, ImageUriResolver.resolve(source));
            status = STATUS_OK;
        } catch (Throwable ex) {
            payload = String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8);
            status = STATUS_FAILED;
        }
        synchronized (executor) {
            if (cancelled || executor.transfers.get(id) != this) {
                return;
            }
            executor.transfers.remove(id);
        }
        executor.sink.deliver(result(id, status, payload));
    }
}
