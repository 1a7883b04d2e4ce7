// Stand-in for the device's media store (authority "media"), which Robolectric lacks: Android 10+ saveImage writes through it.
// The start registers it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Each row is a file under external storage at the row's RELATIVE_PATH and DISPLAY_NAME.
 */
public class MediaStoreProvider extends ContentProvider {

    private final Map<Long, File> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            if (!dir.isDirectory() && !dir.mkdirs() || !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        long id = rows.size() + 1;
        rows.put(id, file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(rowId(uri, null));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Answers the _data path of the row the uri or the selection "_id=?" names.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the _data column is returned, whatever projection, selection text or sort order is
        // asked for, unlike Android's media store, which honours them.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        File file = rows.get(rowId(uri, selectionArgs));
        if (file != null) {
            cursor.addRow(new Object[]{file.getAbsolutePath()});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = rows.remove(rowId(uri, selectionArgs));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and always answers 0, unlike Android's media store, which applies the
        // values to the matched rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; Android's media store answers the row's MIME type.
        return null;
    }

    private static long rowId(Uri uri, String[] selectionArgs) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return selectionArgs != null && selectionArgs.length > 0 ? Long.parseLong(selectionArgs[0]) : -1;
        }
    }
}
