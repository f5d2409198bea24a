/*
 * An in-memory MediaStore for tests, with rows in a SQLite table and each row's bytes in a cache
 * file named after its id.
 */
package app.myagent.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks:
 * rows in SQLite, each row's bytes in its own file. Like MediaStore it stores RELATIVE_PATH
 * with a trailing '/'.
 */
public class MediaStoreDownloads extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, relative_path TEXT)");
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues v) {
        String rel = v.getAsString(MediaColumns.RELATIVE_PATH);
        if (rel != null && !rel.endsWith("/")) v.put(MediaColumns.RELATIVE_PATH, rel + "/");
        return ContentUris.withAppendedId(uri, db.insert("files", null, v));
    }

    @Override public int delete(Uri uri, String where, String[] args) { return db.delete("files", where, args); }

    @Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
        return db.query("files", cols, where, args, null, null, order);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }

    /**
     * No row changes and 0 is returned, unlike MediaStore, which applies the values to the
     * matching rows.
     */
    @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
}
