/*
 * Serves files chosen through FileUriResolver to other apps as content URIs. getUriForFile builds
 * the URIs; attachInfo checks the manifest entry and stores the authority and resolver; openFile,
 * getType and query map a URI back to its file after checkUri confirms scheme and authority. Every
 * write operation throws, and each read operation fails until attachInfo has run.
 */
package com.tapsdk.tapad.internal;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Read-only, non-exported FileProvider; URIs are resolved to files through FileUriResolver.
 */
public final class TapADFileProvider extends ContentProvider {

    /**
     * Columns returned when query is called with a null projection.
     */
    public static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };

    /**
     * Null until attachInfo; every read path checks it first, which also ensures authority is set
     * before checkUri uses it.
     */
    public volatile FileUriResolver fileManager;
    public String authority;

    /**
     * Static and independent of the provider being attached; only the arguments are checked before
     * delegating.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context == null) throw new NullPointerException("context");
        if (TextUtils.isEmpty(authority)) throw new IllegalArgumentException("authority is empty");
        if (file == null) throw new NullPointerException("file");
        return FileUriResolver.getInstance(context).getUriForFile(file, authority);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // A bad manifest entry fails when the provider is attached, not on the first request.
        if (info == null || TextUtils.isEmpty(info.authority)) {
            throw new IllegalArgumentException("TapADFileProvider requires one authority");
        }
        if (info.exported) throw new SecurityException("TapADFileProvider must not be exported");
        if (!info.grantUriPermissions) {
            throw new SecurityException("TapADFileProvider must grant URI permissions");
        }
        this.authority = info.authority;
        this.fileManager = FileUriResolver.getInstance(context);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and any other value throw.
        if (!"r".equals(mode)) throw new SecurityException("TapADFileProvider is read-only");
        FileUriResolver manager = fileManager;
        if (manager == null) throw new IllegalStateException("Provider is not attached");
        File file = manager.getFileForUri(checkUri(uri));
        // Directories and unreadable paths are reported as not found.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] args) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public String getType(Uri uri) {
        FileUriResolver manager = fileManager;
        if (manager == null) throw new IllegalStateException("Provider is not attached");
        String name = manager.getFileForUri(checkUri(uri)).getName();
        // For example, "Clip.MP4" gives extension "mp4"; names like "archive." or "noext" have no
        // usable extension and get the octet-stream type.
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < name.length()) {
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sortOrder) {
        FileUriResolver manager = fileManager;
        if (manager == null) throw new IllegalStateException("Provider is not attached");
        File file = manager.getFileForUri(checkUri(uri));
        // Only display name and size are supported; for projection [_data, _size] the cursor has
        // the single column _size.
        if (projection == null) projection = DEFAULT_PROJECTION;
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int size = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[size] = OpenableColumns.DISPLAY_NAME;
                values[size++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[size] = OpenableColumns.SIZE;
                values[size++] = file.length();
            }
        }
        // The arrays are trimmed to the number of columns actually matched.
        String[] outputColumns = new String[size];
        Object[] outputValues = new Object[size];
        System.arraycopy(columns, 0, outputColumns, 0, size);
        System.arraycopy(values, 0, outputValues, 0, size);
        // Always exactly one row describing the file.
        MatrixCursor cursor = new MatrixCursor(outputColumns, 1);
        cursor.addRow(outputValues);
        return cursor;
    }

    public Uri checkUri(Uri uri) {
        // Rejects null URIs, non-content schemes and other authorities before any file lookup.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !authority.equals(uri.getAuthority())) {
            throw new SecurityException("URI does not belong to TapADFileProvider");
        }
        return uri;
    }
}
