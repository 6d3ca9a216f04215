package com.tapsdk.tapad.internal.runtime.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a file in byte ranges into its part file and keeps the finished ranges in a manifest
 * beside it, so a later attempt asks only for what is missing. Every range after the first is
 * asked with If-Range and the first response's validator, so a file that changed on the server
 * is never pieced together from two versions.
 *
 * <p>Manifest: the writing attempt's id, the total length, the validator (ETag or
 * Last-Modified, may be empty), then one "start-end" line per finished range (end exclusive). It
 * is written to "&lt;manifest&gt;.new" and renamed over the manifest.
 */
public final class ChunkFetcher {

    /** Bytes asked for in one request. */
    static final long CHUNK_SIZE = 1L << 20;
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE);

    private final String url;
    private final File part;
    private final File ranges;
    private final File rangesNew;
    private final AtomicBoolean cancelled;
    private final AtomicBoolean stopped;
    private final LongConsumer progress;
    private final ReportSink sink;
    private final String attemptId;

    private long total = -1;
    private String validator = "";
    /** Finished ranges {start, end exclusive}, sorted and merged. */
    private final List<long[]> done = new ArrayList<>();

    public ChunkFetcher(DownloadRequest request, String url, File part, File ranges,
                        AtomicBoolean cancelled, AtomicBoolean stopped, LongConsumer progress,
                        ReportSink sink, String attemptId, String attempt) {
        this.url = url;
        this.part = part;
        this.ranges = ranges;
        this.rangesNew = new File(ranges.getPath() + ".new");
        this.cancelled = cancelled;
        this.stopped = stopped;
        this.progress = progress;
        this.sink = sink;
        this.attemptId = attemptId;
    }

    /** False when the response carries a content encoding other than identity. */
    public static boolean hasIdentityEncoding(HttpURLConnection connection) {
        String encoding = connection.getHeaderField("Content-Encoding");
        return encoding == null || encoding.trim().isEmpty()
                || "identity".equalsIgnoreCase(encoding.trim());
    }

    /** "bytes 0-99/1000" gives (0, 99, 1000); null for anything else, an unknown total included. */
    public static ContentRange parseContentRange(String header) {
        if (header == null) {
            return null;
        }
        Matcher m = CONTENT_RANGE.matcher(header.trim());
        if (!m.matches()) {
            return null;
        }
        try {
            long start = Long.parseLong(m.group(1));
            long end = Long.parseLong(m.group(2));
            long total = Long.parseLong(m.group(3));
            return start <= end && end < total ? new ContentRange(start, end, total) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Deletes the manifest, for a plain transfer that starts again from byte 0. */
    public void cleanup() {
        ranges.delete();
        rangesNew.delete();
    }

    public ChunkResult fetch() throws IOException {
        if (load()) {
            progress.accept(doneBytes());
            sink.begin(total);
        }
        while (true) {
            if (stopped.get() || cancelled.get()) {
                return new ChunkResult(3, 0, 0, null);
            }
            long start = firstMissing();
            if (total >= 0 && start >= total) {
                return new ChunkResult(1, total, 0, null);
            }
            long end = start + CHUNK_SIZE;
            if (total >= 0) {
                end = Math.min(Math.min(end, total), nextDone(start));
            }
            ChunkResult failed = fetchRange(start, end - 1);
            if (failed != null) {
                return failed;
            }
        }
    }

    /** Fetches bytes first..last; null when they arrived, else the result that ends fetch(). */
    private ChunkResult fetchRange(long first, long last) {
        HttpURLConnection connection = null;
        long written = 0;
        try {
            connection = sink.open(url, "bytes=" + first + "-" + last,
                    validator.isEmpty() ? null : validator);
            int code = connection.getResponseCode();
            sink.connected();
            if (!hasIdentityEncoding(connection)) {
                return new ChunkResult(4, 0, 1007, "Download response used content encoding");
            }
            ContentRange range = code == HttpURLConnection.HTTP_PARTIAL
                    ? parseContentRange(connection.getHeaderField("Content-Range")) : null;
            if (code == HttpURLConnection.HTTP_OK || (total < 0 && (code == 416
                    || code == HttpURLConnection.HTTP_PARTIAL && range == null))) {
                // No ranges here, or the file changed since the manifest was written; the task
                // cleans the manifest up and falls back to one plain transfer.
                return new ChunkResult(2, 0, 0, null);
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                return new ChunkResult(4, 0, 1007, "HTTP error: " + code);
            }
            if (range == null || range.start != first || range.end > last
                    || total >= 0 && range.total != total) {
                return new ChunkResult(4, 0, 1007, "Mismatched Content-Range for chunk");
            }
            if (total < 0) {
                total = range.total;
                validator = validatorOf(connection);
                try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                    raf.setLength(0);
                }
                sink.begin(total);
            }
            long length = range.end - range.start + 1;
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                raf.seek(first);
                byte[] buffer = new byte[8192];
                int read;
                while (written < length && (read = in.read(buffer, 0,
                        (int) Math.min(buffer.length, length - written))) != -1) {
                    if (stopped.get() || cancelled.get()) {
                        return new ChunkResult(3, 0, 0, null);
                    }
                    raf.write(buffer, 0, read);
                    written += read;
                    progress.accept(read);
                }
            }
            if (written < length) {
                return new ChunkResult(4, 0, 1006, "Download ended before the requested range");
            }
            return null;
        } catch (SocketTimeoutException e) {
            return new ChunkResult(4, 0, 1008, e.getMessage());
        } catch (IOException e) {
            return new ChunkResult(4, 0, 1006, e.getMessage());
        } finally {
            if (written > 0) {
                markDone(first, first + written);
                save();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A strong ETag, else Last-Modified, else empty. */
    private static String validatorOf(HttpURLConnection connection) {
        String etag = connection.getHeaderField("ETag");
        if (etag != null && !etag.trim().isEmpty() && !etag.trim().startsWith("W/")) {
            return etag.trim();
        }
        String modified = connection.getHeaderField("Last-Modified");
        return modified == null ? "" : modified.trim();
    }

    private long firstMissing() {
        long position = 0;
        for (long[] range : done) {
            if (range[0] > position) {
                break;
            }
            position = Math.max(position, range[1]);
        }
        return position;
    }

    private long nextDone(long position) {
        for (long[] range : done) {
            if (range[0] > position) {
                return range[0];
            }
        }
        return Long.MAX_VALUE;
    }

    private long doneBytes() {
        long sum = 0;
        for (long[] range : done) {
            sum += range[1] - range[0];
        }
        return sum;
    }

    private void markDone(long start, long end) {
        int i = 0;
        while (i < done.size() && done.get(i)[0] < start) {
            i++;
        }
        done.add(i, new long[]{start, end});
        for (int j = done.size() - 1; j > 0; j--) {
            long[] previous = done.get(j - 1);
            long[] current = done.get(j);
            if (current[0] <= previous[1]) {
                previous[1] = Math.max(previous[1], current[1]);
                done.remove(j);
            }
        }
    }

    /** Reads the manifest; true when it holds a known length and the part file still has its ranges. */
    private boolean load() {
        File source = ranges.isFile() ? ranges : rangesNew;
        if (!source.isFile() || !part.isFile()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            reader.readLine();
            long length = Long.parseLong(reader.readLine().trim());
            String tag = reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                int dash = line.indexOf('-');
                long start = Long.parseLong(line.substring(0, dash));
                long end = Long.parseLong(line.substring(dash + 1));
                if (start < 0 || end <= start || end > length) {
                    throw new IOException("Bad range in download manifest");
                }
                markDone(start, end);
            }
            if (tag == null || length < 0 || part.length() < firstMissing()) {
                throw new IOException("Download manifest does not match the part file");
            }
            total = length;
            validator = tag;
            return true;
        } catch (Exception e) {
            done.clear();
            return false;
        }
    }

    /** Writes the manifest to its ".new" companion, then renames it over the manifest. */
    private void save() {
        StringBuilder text = new StringBuilder();
        text.append(attemptId).append('\n').append(total).append('\n')
                .append(validator).append('\n');
        for (long[] range : done) {
            text.append(range[0]).append('-').append(range[1]).append('\n');
        }
        try (Writer writer = new FileWriter(rangesNew)) {
            writer.write(text.toString());
        } catch (IOException e) {
            return;
        }
        if (!rangesNew.renameTo(ranges)) {
            ranges.delete();
            rangesNew.renameTo(ranges);
        }
    }
}
