/*
 * Device stand-in (test scope): the phone's media store. Registered for the authority "media", it
 * indexes the photos and MP3 files under the emulated external storage and answers queries on
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI and MediaStore.Audio.Media.EXTERNAL_CONTENT_URI by
 * running them on SQLite with the caller's projection, selection and sort order. It also tells
 * Robolectric's media player each song's duration, or that a song can't be played.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
                + " orientation INTEGER, date_added INTEGER, title TEXT)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
                + " date_added INTEGER, title TEXT, duration INTEGER, is_music INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        db.delete("images", null, null);
        db.delete("audio", null, null);
        index(Environment.getExternalStorageDirectory());
        // Any URI whose path has no "audio" segment is answered from the images table with every
        // matching row, so a video, file or single-item URI such as one ending in a row id gets
        // all image rows, unlike the real media store.
        String table = uri.getPathSegments().contains("audio") ? "audio" : "images";
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Adds the files under dir, as a phone's scanner does: hidden folders are left out. */
    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                index(file);
                continue;
            }
            String lower = name.toLowerCase();
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("bucket_display_name", dir.getName());
            row.put("date_added", file.lastModified() / 1000);
            row.put("title", name.replaceFirst("\\.[^.]*$", ""));
            // Only .jpg, .jpeg, .png and .mp3 files are indexed, and a folder holding a .nomedia
            // file is still scanned, unlike a phone's scanner.
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                row.put("orientation", orientation(file));
                db.insert("images", null, row);
            } else if (lower.endsWith(".mp3")) {
                int duration = durationMs(file);
                row.put("duration", duration);
                row.put("is_music", 1);
                db.insert("audio", null, row);
                // As on a phone, a file with no MP3 frames fails to play.
                if (duration > 0) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                            new ShadowMediaPlayer.MediaInfo(duration, 0));
                } else {
                    ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()),
                            new IOException("Prepare failed."));
                }
            }
        }
    }

    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The song's length, counted from its MP3 frames. */
    private static int durationMs(File file) {
        try {
            SeekableByteChannel channel = NIOUtils.readableChannel(file);
            try {
                MPEGAudioDemuxer demuxer = new MPEGAudioDemuxer(channel);
                double seconds = 0;
                Packet packet;
                while ((packet = demuxer.nextFrame()) != null) {
                    seconds += packet.getDurationD();
                }
                return (int) Math.round(seconds * 1000);
            } finally {
                channel.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * getType, insert, delete and update do nothing here, where the real media store reports MIME
     * types and changes its rows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
