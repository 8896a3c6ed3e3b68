/*
 * Exposes files from the cache's shared-logs directory under the authority made of the package
 * name plus ".logs", through content URIs that shareUri builds. Each request maps its URI back to
 * a file only when the URI has a single path segment and that name passes valid; any other URI
 * throws IllegalArgumentException. Files open read-only, query reports name and size, and every
 * write operation is refused.
 */
package cn.lanlevik;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves shared log files from the cache read-only. */
public final class LogProvider extends ContentProvider {
    private static String authority(Context context) { return context.getPackageName() + ".logs"; }

    static Uri shareUri(Context context, String name) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority(context))
                .appendPath(name).build();
    }

    /**
     * Accepts "Lanlevik-" followed by 36 lowercase hex digits or hyphens and ".txt", or by a
     * number from 1 to 10, a hyphen, 36 such characters and ".shwj"; 0, 11 and null are rejected.
     */
    static boolean valid(String name) {
        return name != null && name.matches("Lanlevik-(?:[a-f0-9-]{36}\\.txt|"
                + "(?:[1-9]|10)-[a-f0-9-]{36}\\.shwj)");
    }

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        if (!authority(getContext()).equals(uri.getAuthority()) || uri.getPathSegments().size() != 1
                || !valid(name)) throw new IllegalArgumentException("未知日志");
        // The pattern allows no slashes, so the name always resolves to a plain file directly
        // inside shared-logs.
        return new File(new File(getContext().getCacheDir(), "shared-logs"), name);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // The MIME type comes only from the extension, whether or not the file exists.
        return file(uri).getName().endsWith(".shwj") ? "application/octet-stream" : "text/plain";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every mode except "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("日志只读");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        File file = file(uri);
        // A null projection means the display name and size columns.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        // A missing file gives an empty cursor instead of an error.
        if (file.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
        }
        return cursor;
    }
    /**
     * Insert, update and delete always throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
