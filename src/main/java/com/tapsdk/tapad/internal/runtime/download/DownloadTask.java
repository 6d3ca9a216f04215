/*
 * Downloads one request's file into a directory. It tries each mirror URL in order, skips mirrors
 * whose expiry has passed, retries some failures, and moves the verified part file to the target
 * name. run() loops over mirrors and calls downloadUrl, which builds canonical target, part and
 * ranges paths. It then hands the transfer to a ChunkFetcher when starting fresh or when a ranges
 * manifest exists, and otherwise resumes with one Range request through openConnection. Progress
 * counters are shared through addProgress. The lifecycle flags under stateLock are read by both
 * run and commitFile, so a late stop or cancel blocks the final rename.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import com.tapsdk.tapad.internal.network.utils.HostVerifiers;

/**
 * Single download task execution with resumable support and mirror failover.
 *
 * <p>{@link #run()} is the single entry point. All concurrency control is
 * through {@link #state}, {@link #running}, {@link #cancelled}, and
 * {@link #stopped}. Callback dispatch is outside {@code stateLock}.
 */
public final class DownloadTask implements Runnable {

    /** Random ID unique to this process, prefixed to every attempt ID. */
    public static final String INSTANCE_ID = UUID.randomUUID().toString();
    /** Monotonic instance counter for task ids. */
    public static final AtomicLong instanceCount = new AtomicLong();

    public final DownloadRequest request;
    /**
     * Index of the mirror being tried; run only moves it forward and sets it to urls.size() to
     * mark all mirrors as used up.
     */
    public final AtomicInteger urlIndex;
    /**
     * Bytes of the current transfer held in the part file; set to 0 on a mirror switch or an HTTP
     * 200 body, and to the part file length when resuming without a manifest.
     */
    public final AtomicLong downloaded = new AtomicLong(0);
    /**
     * -1 means unknown; filled from the fetcher result, Content-Length, the Content-Range total,
     * or request.expectedSize as a last fallback.
     */
    public volatile long totalLength = -1;

    // Speed tracking (guarded by speedLock).
    public final Object speedLock = new Object();
    /**
     * Window start time and the byte count at that time; speed is bytes received since speedBase
     * per second since speedStart.
     */
    public long speedStart = 0;
    public long speedBase = 0;
    public volatile long speed = 0;
    /**
     * Time of the last reported progress; 0 makes the next addProgress report at once, since now
     * minus 0 exceeds the interval.
     */
    public long lastProgressTime = 0;
    /**
     * Minimum gap between speed updates and onProgress callbacks.
     */
    private static final long SPEED_INTERVAL_MS = 200;

    /** Lifecycle state: 1 initial, 2 running, 3 cancelled, 4 succeeded, 5 failed, 6 stopped. */
    public volatile int state = 1;
    /**
     * run's final decision gives stopped priority over success; stop keeps a resumable partial,
     * while cancel leaves files to other code.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Taken from instanceCount, so ids start at 1; for id 26 the suffix is ".1a", which keeps
     * non-resumable part file names per task.
     */
    public final long id;
    public final String suffix;
    /**
     * Non-null only while fetcher.fetch() runs inside downloadUrl.
     */
    public volatile ChunkFetcher currentFetcher;

    /** Guards lifecycle transitions. */
    public final Object stateLock = new Object();

    /** True while the worker owns this task. Guarded by {@link #stateLock}. */
    public boolean running = false;
    /** Cleared when the worker succeeds. Guarded by {@link #stateLock}. */
    public boolean finishing = false;
    /** Set when the worker ends after cancellation. Guarded by {@link #stateLock}. */
    public boolean interrupted = false;

    /**
     * Recomputed by prepareFiles on every attempt; null before the first attempt.
     */
    public File targetFile;
    public File partFile;
    public File rangesFile;

    /**
     * Besides its callbacks, its manager and key are used in run to report a failure.
     */
    public TaskCallback listener;

    /** Joinable handle to the worker thread; valid only while {@link #running} is true. */
    public volatile Thread workerThread;

    /**
     * Last failure recorded by downloadUrl, commitFile or resetForNextMirror; run uses it to
     * decide retries and as the failure code, with 0 reported as 1099.
     */
    public volatile int errorCode = 0;
    public volatile String errorMessage = null;
    /**
     * Makes onConnected fire at most once per task across all attempts and mirrors.
     */
    public final AtomicBoolean notified = new AtomicBoolean(false);

    /**
     * Ids come from a process-wide counter, so no two tasks in a process share an id or suffix.
     */
    public DownloadTask(final DownloadRequest request) {
        this.request = request;
        this.id = instanceCount.incrementAndGet();
        this.suffix = "." + Long.toHexString(id);
        this.urlIndex = new AtomicInteger(0);
    }

    /**
     * Returns the first index from max(0, start) below total whose expiresAt entry is later than
     * the current time in whole seconds. Mirrors with no entry never expire. Returns total when
     * none is left, including when start is already at or past total. Example: expiresAt [100,
     * 5000], now 200, start 0 gives 1.
     */
    public final int findAvailableIndex(final int start, final int total) {
        for (int i = Math.max(0, start); i < total; i++) {
            final long now = System.currentTimeMillis() / 1000;
            final long exp = i < request.expiresAt.size()
                    ? request.expiresAt.get(i)
                    : Long.MAX_VALUE;
            if (exp > now) {
                return i;
            }
        }
        return total;
    }

    @Override
    public final void run() {
        // Refuses a second worker and a start after stop, so only one thread ever owns the
        // transfer loop.
        synchronized (stateLock) {
            if (stopped.get() || running) {
                return;
            }
            running = true;
            workerThread = Thread.currentThread();
            state = 2;
        }

        final int totalUrls = request.urls.size();
        boolean succeeded = false;

        // Each pass handles one mirror; the loop ends on success, on stop or cancel, or when
        // urlIndex reaches totalUrls.
        while (!succeeded && urlIndex.get() < totalUrls
                && !stopped.get() && !cancelled.get()) {

            final int currentUrlIdx = urlIndex.get();
            // Skip permanently expired mirrors before creating the first attempt
            // or moving to the next mirror.
            final int nextAvailable = findAvailableIndex(currentUrlIdx, totalUrls);
            // Skipping to a later mirror discards the partial data, so the next mirror never
            // resumes bytes fetched from an earlier one; this also runs when every remaining
            // mirror has expired.
            if (nextAvailable != currentUrlIdx) {
                urlIndex.set(nextAvailable);
                if (!resetForNextMirror()) {
                    // Cleanup failed: give up on the remaining mirrors.
                    urlIndex.set(totalUrls);
                    break;
                }
            }
            if (nextAvailable >= totalUrls) {
                // Exhausted after applying the cleanup commit above.
                urlIndex.set(totalUrls);
                break;
            }
            urlIndex.set(nextAvailable);

            final String url = nextAvailable < request.urls.size()
                    ? request.urls.get(nextAvailable)
                    : null;
            // Up to request.maxRetries extra attempts per mirror, so maxRetries 2 means at most
            // three downloadUrl calls on one URL.
            int retry = 0;
            boolean urlSuccess;

            do {
                urlSuccess = false;
                try {
                    urlSuccess = downloadUrl(url);
                } catch (Exception e) {
                }

                if (urlSuccess || stopped.get() || cancelled.get()) {
                    break;
                }
                // Codes 1008, 1006 and 1099 come from downloadUrl's timeout, IOException and
                // generic catch blocks, and 1006 also from short bodies and failed commits. A
                // non-resumable retry first clears the partial so it restarts at byte 0. If
                // clearing fails, the retry loop exits and the else branch below moves to the next
                // mirror.
                if (retry < request.maxRetries) {
                    // Only timeout, I/O and generic failures are retried.
                    final int code = errorCode;
                    if (code == 1008
                            || code == 1006
                            || code == 1099) {
                        if (!request.resumable) {
                            if (resetForNextMirror()) {
                                retry++;
                                continue;
                            }
                            break;
                        }
                        retry++;
                        continue;
                    }
                }
                break;
            } while (true);

            if (urlSuccess) {
                succeeded = true;
            } else if (stopped.get() || cancelled.get()) {
                break;
            } else {
                // Move past every consecutive permanently expired mirror and
                // clean its partial before the next download attempt.
                final int afterFailed = findAvailableIndex(nextAvailable + 1, totalUrls);
                urlIndex.set(afterFailed);
                if (afterFailed < totalUrls && !resetForNextMirror()) {
                    urlIndex.set(totalUrls);
                    break;
                }
            }
        }

        boolean needClean = false;
        boolean needSuccess = false;
        boolean needCancelled = false;
        boolean needFail = false;
        boolean needStopped = false;
        // The outcome is picked under stateLock, while file cleanup and callbacks run after it is
        // released. The priority order is stopped, then succeeded, then failed, then cancelled.
        synchronized (stateLock) {
            running = false;
            workerThread = null;

            if (stopped.get()) {
                interrupted = false;
                needClean = !request.resumable;
                state = 6;
                needStopped = true;
            } else if (succeeded) {
                finishing = false;
                cancelled.set(false);
                state = 4;
                needSuccess = true;
            } else if (!cancelled.get()) {
                // A failed single resumable mirror keeps its part file for a later resume; several
                // mirrors or a non-resumable request clear it.
                needClean = totalUrls > 1 || !request.resumable;
                state = 5;
                needFail = true;
            } else {
                state = 3;
                interrupted = true;
                needCancelled = true;
            }
        }

        if (needClean) {
            resetForNextMirror();
        }

        // Callbacks outside stateLock.
        if (needSuccess && listener != null) {
            listener.onSuccess(this, targetFile);
        } else if (needCancelled && listener != null) {
            listener.onCancelled(this);
        } else if (needFail && listener != null) {
            // Failure goes through the manager only when its record for listener.key still points
            // to this task, so a task that has been replaced stays silent.
            final int code = errorCode != 0 ? errorCode : 1099;
            final String message = errorMessage != null ? errorMessage : "All URLs failed";
            TaskRecord record = listener.manager.find(listener.key);
            if (record != null && record.task == this) {
                listener.manager.fail(record, code, message);
            }
        } else if (needStopped && listener != null) {
            listener.onStopped(this);
        }
    }

    /**
     * The byte counter always advances, but speed and onProgress update at most once per 200 ms.
     * Example: speedStart 1000, speedBase 0, now 1500 and current 250000 give 250000 * 1000 / 500
     * = 500000 bytes per second. The listener is called while speedLock is held.
     */
    public final void addProgress(final long bytes) {
        final long current = downloaded.addAndGet(bytes);
        final long now = System.currentTimeMillis();

        synchronized (speedLock) {
            if (now - lastProgressTime < SPEED_INTERVAL_MS) {
                return;
            }
            lastProgressTime = now;

            final long dt = now - speedStart;
            if (dt > 0) {
                speed = Math.max(0, current - speedBase) * 1000 / dt;
            }

            // Progress is clamped to 1 and reported as 0 while the total length is unknown.
            float progress = totalLength > 0 ? Math.min(1f, (float) current / totalLength) : 0f;
            if (listener != null) {
                listener.onProgress(this, progress, current, totalLength, speed);
            }
        }
    }

    /** Starts the speed-measurement window before opening a new transfer. */
    public final void startSpeedWindow(final long baseBytes) {
        synchronized (speedLock) {
            speedStart = System.currentTimeMillis();
            speedBase = baseBytes;
            lastProgressTime = 0;
            speed = 0;
        }
    }

    /**
     * Removes the ranges manifest and its ".new" sibling; does nothing before prepareFiles has set
     * rangesFile.
     */
    public final void deleteStaleFiles() {
        if (rangesFile == null) {
            return;
        }
        if (rangesFile.exists()) {
            rangesFile.delete();
        }
        final File tmp = new File(rangesFile.getPath() + ".new");
        if (tmp.exists()) {
            tmp.delete();
        }
    }

    /**
     * Resets transfer-local state and deletes the current mirror's partial data.
     */
    public final boolean resetForNextMirror() {
        downloaded.set(0);
        totalLength = -1;
        speed = 0;
        speedStart = 0;
        speedBase = 0;
        lastProgressTime = 0;
        if (!resetPartial()) {
            errorCode = 1006;
            errorMessage = "Failed to reset partial download before mirror fallback";
            return false;
        }
        return true;
    }

    /**
     * Returns true when there is no part file or when deleting or truncating it to zero length
     * works; truncation is the fallback when delete fails.
     */
    public final boolean resetPartial() {
        deleteStaleFiles();
        if (partFile == null || !partFile.exists()) {
            return true;
        }
        if (partFile.delete()) {
            return true;
        }
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(partFile, "rw")) {
            file.setLength(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns true only after the received bytes passed all configured validators. */
    public final boolean downloadUrl(final String urlToDownload) {
        HttpURLConnection connection = null;
        RandomAccessFile raf = null;
        InputStream is = null;
        try {
            prepareFiles();

            long completedLength = downloaded.get();
            final File manifest = rangesFile;
            // A part file without a ranges manifest is resumed with a single
            // Range request; everything else goes through the chunk fetcher.
            if (completedLength == 0 || manifest != null && (manifest.isFile()
                    || new File(manifest.getPath() + ".new").isFile())) {
                // The attempt id is the task id in hex, and the fetcher also gets it prefixed with
                // INSTANCE_ID and a colon.
                final String attempt = Long.toHexString(id);
                final ChunkFetcher fetcher = new ChunkFetcher(request, urlToDownload, partFile, rangesFile,
                        cancelled, stopped, this::addProgress,
                        new ReportSink(this),
                        INSTANCE_ID + ":" + attempt, attempt);
                currentFetcher = fetcher;
                final ChunkResult result;
                try {
                    result = fetcher.fetch();
                } finally {
                    currentFetcher = null;
                }
                if (result.status == 1) {
                    downloaded.set(result.length);
                    totalLength = result.length;
                    return commitFile();
                } else if (result.status == 3) {
                    return false;
                } else if (result.status == 4) {
                    errorCode = result.errorCode;
                    errorMessage = result.errorMessage;
                    return false;
                } else {
                    fetcher.cleanup();
                    downloaded.set(0);
                    totalLength = -1;
                    completedLength = 0;
                }
            }

            final int urlLen = Math.min(urlToDownload.length(), 80);
            urlToDownload.substring(0, urlLen);

            // Example: 1048576 bytes already on disk gives "bytes=1048576-"; with nothing on disk
            // no Range header is sent.
            String rangeHeader = completedLength > 0 ? "bytes=" + completedLength + "-" : null;
            connection = openConnection(urlToDownload, rangeHeader, null,
                    conn -> !cancelled.get() && !stopped.get());

            if (cancelled.get() || stopped.get()) {
                return false;
            }

            int code = connection.getResponseCode();
            if (listener != null && notified.compareAndSet(false, true)) {
                listener.onConnected(this);
            }

            // Any content encoding is rejected so the bytes written match the offsets used by the
            // Range and length checks.
            if (!ChunkFetcher.hasIdentityEncoding(connection)) {
                errorCode = 1007;
                errorMessage = "Download response used content encoding";
                return false;
            }

            long contentLength;
            // A 200 carries the whole body, so the count restarts at 0 and the part file is
            // truncated before writing.
            if (code == HttpURLConnection.HTTP_OK) {
                downloaded.set(0);
                String contentLengthHeader = connection.getHeaderField("Content-Length");
                contentLength = -1;
                if (contentLengthHeader != null && !contentLengthHeader.trim().isEmpty()) {
                    try {
                        contentLength = Long.parseLong(contentLengthHeader.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                totalLength = contentLength;
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                // A 206 must start at completedLength and run to the last byte. Example: 500 bytes
                // on disk and "bytes 500-999/1000" are accepted with totalLength 1000, and any
                // Content-Length must then equal 500.
                final ContentRange range = ChunkFetcher.parseContentRange(
                        connection.getHeaderField("Content-Range"));
                if (range == null || range.start != completedLength
                        || range.end != range.total - 1) {
                    errorCode = 1007;
                    errorMessage = "Mismatched Content-Range for resumed transfer";
                    return false;
                }
                totalLength = range.total;
                String contentLengthHeader = connection.getHeaderField("Content-Length");
                contentLength = -1;
                if (contentLengthHeader != null && !contentLengthHeader.trim().isEmpty()) {
                    try {
                        contentLength = Long.parseLong(contentLengthHeader.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (contentLength > 0 && contentLength != totalLength - completedLength) {
                    errorCode = 1007;
                    errorMessage = "Mismatched Content-Length for resumed transfer";
                    return false;
                }
            } else {
                errorCode = 1007;
                errorMessage = "HTTP error: " + code;
                return false;
            }

            // The request's expected size is used only when the server gave no positive length.
            if (totalLength <= 0) {
                final long requestLength = request.expectedSize;
                if (requestLength > 0) {
                    totalLength = requestLength;
                }
            }

            is = connection.getInputStream();
            raf = new RandomAccessFile(partFile, "rw");
            if (code == HttpURLConnection.HTTP_OK) {
                raf.setLength(0);
                raf.seek(0);
            } else {
                raf.seek(downloaded.get());
            }

            byte[] buffer = new byte[8192];
            int read;
            startSpeedWindow(downloaded.get());
            // Stop and cancel are checked after each read and before writing; bytes already
            // written stay in the part file.
            while ((read = is.read(buffer)) != -1) {
                if (stopped.get()) {
                    return false;
                }
                if (cancelled.get()) {
                    return false;
                }
                raf.write(buffer, 0, read);
                addProgress(read);
            }

            raf.close();
            raf = null;
            // A body shorter or longer than a known total is a 1006 failure, which run may retry.
            if (totalLength > 0 && downloaded.get() != totalLength) {
                errorCode = 1006;
                errorMessage = "Download ended before the declared representation length";
                return false;
            }

            return commitFile();

        } catch (final SocketTimeoutException e) {
            errorCode = 1008;
            errorMessage = e.getMessage();
            return false;
        } catch (final IOException e) {
            errorCode = 1006;
            errorMessage = e.getMessage();
            return false;
        } catch (final Exception e) {
            errorCode = 1099;
            errorMessage = e.getMessage();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Picks the directory from saveDir, or else from an existing part file's parent, and builds
     * the three canonical file paths. A name that canonicalizes outside that directory, such as
     * "../x.apk" or "a/b.apk", throws IOException. Resumable part files use the fixed name plus
     * ".tmp" so later tasks can find them, while non-resumable ones add the task suffix.
     */
    public final void prepareFiles() throws IOException {
        final String directoryPath = request.saveDir;
        final File directory;
        if (directoryPath != null && !directoryPath.isEmpty()) {
            directory = new File(directoryPath);
        } else if (partFile != null) {
            directory = partFile.getParentFile();
        } else {
            directory = null;
        }
        if (directory == null) {
            throw new IllegalStateException("Target directory not set");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create target directory");
        }
        final File root = directory.getCanonicalFile();
        String name = request.fileName;
        if (name == null || name.isEmpty()) {
            String url = !request.urls.isEmpty() ? request.urls.get(0) : null;
            name = DownloadPaths.fileNameFromUrl(url);
        }
        targetFile = new File(root, name).getCanonicalFile();
        partFile = new File(root, request.resumable
                ? name + ".tmp"
                : name + suffix + ".tmp").getCanonicalFile();
        rangesFile = new File(root, partFile.getName() + ".ranges")
                .getCanonicalFile();
        if (!root.equals(targetFile.getParentFile())
                || !root.equals(partFile.getParentFile())
                || !root.equals(rangesFile.getParentFile())) {
            throw new IOException("Unsafe target file name");
        }
        // With a manifest the fetcher tracks its own ranges, so the offset is 0; without one the
        // part file length is the resume offset.
        if (request.resumable && partFile.exists()) {
            // With a ranges manifest the chunk fetcher resumes; otherwise the
            // part file length is the resume offset.
            downloaded.set(rangesFile != null
                    && (rangesFile.isFile() || new File(rangesFile.getPath()
                    + ".new").isFile())
                    ? 0L
                    : partFile.length());
            return;
        }
        downloaded.set(0);
        // An IllegalStateException here reaches downloadUrl's generic catch, which sets 1099, so
        // run retries it.
        if (!resetPartial()) {
            throw new IllegalStateException(
                    "Unable to clear non-resumable partial download");
        }
    }

    /**
     * 0 means the part file passed verification. The rename happens under stateLock and rechecks
     * stop and cancel, so a stop or cancel that arrives after verification prevents the commit. If
     * renameTo fails, FileUtils.copy is tried before the part file is deleted. A failed
     * verification clears the partial, so the next attempt starts from byte 0.
     */
    public final boolean commitFile() {
        final int verification = FileUtils.verify(request, partFile);
        if (verification == 0) {
            synchronized (stateLock) {
                if (stopped.get() || cancelled.get()) {
                    return false;
                }
                // When the rename fails, the copy is tried and the part file is then removed; if
                // the copy also fails, the part file is left in place.
                if (!partFile.renameTo(targetFile)) {
                    if (!FileUtils.copy(partFile, targetFile)) {
                        errorCode = 1006;
                        errorMessage = "Failed to commit downloaded file";
                        return false;
                    }
                    partFile.delete();
                }
                deleteStaleFiles();
                state = 4;
            }
            return true;
        }
        // The verifier's result becomes the error code, and any result other than 1005 gets the
        // size message.
        errorCode = verification;
        errorMessage = verification
                == 1005
                ? "MD5 verification failed" : "APK size verification failed";
        downloaded.set(0);
        totalLength = -1;
        if (!resetPartial()) {
            errorCode = 1006;
            errorMessage = "Failed to remove invalid partial download";
        }
        return false;
    }

    /**
     * Follows redirects by hand, so every hop is checked. Only http and https are allowed, no URL
     * may repeat, at most 10 redirects are followed, and https may not drop to http. The returned
     * connection already holds a non-redirect response. It throws "Download interrupted" once
     * cancel or stop is set.
     */
    public final HttpURLConnection openConnection(String urlToDownload, String rangeHeader,
                                                  String ifRangeHeader, ConnectionGuard connectionGuard) throws IOException {
        URL url = new URL(urlToDownload);
        HttpURLConnection connection;
        int redirectCount = 0;
        Set<String> visitedUrls = new HashSet<>();
        while (!cancelled.get() && !stopped.get()) {
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new ProtocolException("Unsupported download URL scheme: " + protocol);
            }
            // Compares full URL strings, so a chain that leads back to an earlier URL throws.
            if (!visitedUrls.add(url.toExternalForm())) {
                throw new ProtocolException("Download redirect loop");
            }
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection)
                        .setHostnameVerifier(HostVerifiers.DEFAULT);
            }
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(request.connectTimeoutMs);
            connection.setReadTimeout(request.readTimeoutMs);

            Map<String, List<String>> headers = request.headers;
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    // Caller-supplied Range, If-Range and Accept-Encoding headers are dropped so
                    // only the values set below reach the server.
                    if (key != null && ("Range".equalsIgnoreCase(key)
                            || "If-Range".equalsIgnoreCase(key)
                            || "Accept-Encoding".equalsIgnoreCase(key))) {
                        continue;
                    }
                    for (String value : entry.getValue()) {
                        connection.addRequestProperty(entry.getKey(), value);
                    }
                }
            }

            connection.setRequestProperty("Accept-Encoding", "identity");
            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                connection.setRequestProperty("Range", rangeHeader);
            }
            if (ifRangeHeader != null && !ifRangeHeader.isEmpty()) {
                connection.setRequestProperty("If-Range", ifRangeHeader);
            }
            // Checked just before each hop's connect, so a stop or cancel between redirects sends
            // no further request.
            if (!connectionGuard.shouldConnect(connection)) {
                connection.disconnect();
                throw new IOException("Download interrupted");
            }
            connection.connect();
            int code = connection.getResponseCode();
            boolean redirect = (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308);
            if (!redirect) {
                return connection;
            }
            String loc = connection.getHeaderField("Location");
            // The redirect body is closed before disconnecting, and errors from doing so are
            // ignored.
            try { connection.getInputStream().close(); } catch (Exception ignored) {}
            connection.disconnect();
            // The eleventh redirect throws.
            if (++redirectCount > 10) {
                throw new ProtocolException("Too many redirects: " + redirectCount);
            }
            if (loc == null || loc.isEmpty()) {
                throw new IOException("Redirect without Location header");
            }
            // A relative Location such as "/files/app.apk" resolves against the current URL's
            // scheme and host.
            final URL target = new URL(url, loc);
            final String targetProtocol = target.getProtocol();
            if (!"http".equalsIgnoreCase(targetProtocol)
                    && !"https".equalsIgnoreCase(targetProtocol)) {
                throw new ProtocolException(
                        "Unsupported download redirect scheme: " + targetProtocol);
            }
            if ("https".equalsIgnoreCase(url.getProtocol())
                    && !"https".equalsIgnoreCase(targetProtocol)) {
                throw new ProtocolException(
                        "Download redirect downgraded transport security");
            }
            url = target;
        }
        // Reached only when cancel or stop ends the redirect loop.
        throw new IOException("Download interrupted");
    }
}
