/*
 * Serves files from the cache directory's share subfolder through content Uris, using the Uri's
 * last path segment as the file name. getType picks a MIME type from that name, openFile returns a
 * descriptor for the file and query reports its display name and size. No state is kept between
 * calls; each one resolves the file again from the context's cache directory.
 */
package com.lannodor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves images from the app's cache "share" directory so other apps can read
 * them from a share sheet, which only ever passes a Uri.
 *
 *   • Only ever reads ONE fixed share directory; names with "..", or "/" are
 *     rejected (no traversal).
 *   • Read-only: insert/delete/update do nothing.
 */
public class ShareProvider extends ContentProvider {

    /**
     * Returning true reports a successful start; nothing is prepared here because every call looks
     * up the cache directory itself.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        String p = uri.getLastPathSegment();
        // Only a segment ending in .jpg maps to image/jpeg; any other name, including a.jpeg, and
        // a Uri with no path segment are both reported as image/png.
        return (p != null && p.endsWith(".jpg")) ? "image/jpeg" : "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String p = uri.getLastPathSegment();
        // Confine to the ONE fixed share dir — kill anything with a path separator.
        if (p == null || p.contains("..") || p.contains("/")) throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "share"), p);
        // A missing file raises the same FileNotFoundException as a rejected name, so callers see
        // one failure type for both.
        if (!f.exists()) throw new FileNotFoundException();
        // The requested mode is never consulted: the descriptor is always read-only, even when the
        // caller asks to write.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Minimal OpenableColumns so apps that query the Uri can name/size the file.
    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
        String p = uri.getLastPathSegment();
        // With no last segment the name img.png is used, so the cursor still reports a file name.
        File f = new File(new File(getContext().getCacheDir(), "share"),
                p == null ? "img.png" : p);
        String[] cols = (projection != null) ? projection
                : new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        // Columns other than DISPLAY_NAME and SIZE stay null in the single row; SIZE comes from
        // File.length, which is 0 for an absent file, so a missing file still yields one row.
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
