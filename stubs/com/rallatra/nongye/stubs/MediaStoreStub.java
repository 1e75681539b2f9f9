/*
 * Stand-in for the device's media store (authority "media"): Robolectric's content resolver only
 * records a MediaStore insert and keeps none of its bytes. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreStub.class, "media"). Each insert is one row of its
 * values, kept in memory, with a file in the app's cache folder; query, getType, update and
 * openFile work on that row, as the gallery does for the files it holds.
 */
package com.rallatra.nongye.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreStub extends ContentProvider {

    private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() {
        return true;
    }

    private File fileOf(long id) {
        File dir = new File(getContext().getCacheDir(), "media-stub");
        dir.mkdirs();
        return new File(dir, String.valueOf(id));
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        String[] cols = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.IS_PENDING};
        MatrixCursor c = new MatrixCursor(cols);
        if (row != null) {
            c.addRow(new Object[]{ContentUris.parseId(uri), row.get(cols[1]), row.get(cols[2]), row.get(cols[3]), row.get(cols[4])});
        }
        return c;
    }

    @Override public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        fileOf(id).delete();
        return rows.remove(id) == null ? 0 : 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode));
    }
}
