/*
 * Saves audio into the shared Android media store through the scoped-storage columns (volume
 * names, relative paths, the pending flag). openMediaStoreStreamForLoadAudioData picks a volume
 * and relative folder from the file kind and requested folder, renames clashing display names,
 * inserts a pending row and opens an output stream for it. insertAudioToMediastore copies an
 * InputStream through that stream and then calls finishUpdate to publish the file, or delete to
 * drop the row on failure. A separate query reads a track's size and last-modified time by id.
 */
package com.mp3.music.player.invenio.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.mp3.music.player.invenio.RingtoneApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtils {
    /**
     * The file kind picks the target folder and which
     * IS_MUSIC/IS_ALARM/IS_NOTIFICATION/IS_RINGTONE flag is set; any other value goes to the Music
     * folder with all four flags false.
     */
    public static final int FILE_KIND_MUSIC = 0;
    public static final int FILE_KIND_ALARM = 1;
    public static final int FILE_KIND_NOTIFICATION = 2;
    public static final int FILE_KIND_RINGTONE = 3;

    /**
     * Null MIME type means it is derived from the title's extension; kind 0 files the audio as
     * music.
     */
    public static Uri insertAudioToMediastore(String destinationFolder, String title, long duration, InputStream is) {
        return insertAudioToMediastore(destinationFolder, title, duration, is, null, 0);
    }

    /**
     * The pending flag is cleared only after the whole stream is copied. If the stream cannot be
     * opened or the copy fails, the row is deleted and null is returned. Both streams are closed
     * in either case.
     */
    public static Uri insertAudioToMediastore(String destinationFolder, String title, long duration, InputStream is, String mimeType, int fileKind) {
        // result.first is null when the insert fails and result.second is null when the stream
        // cannot be opened; either case fails in the copy below and lands in the catch.
        Pair<Uri, OutputStream> result = openMediaStoreStreamForLoadAudioData(destinationFolder, title, duration, mimeType, fileKind);
        Uri uri = result.first;
        OutputStream os = result.second;
        try {
            // Copies in 1 KB chunks until read returns 0 or -1.
            byte[] buffer = new byte[1024];
            int num;
            while ((num = is.read(buffer)) > 0) {
                os.write(buffer, 0, num);
            }
            // Clear the pending flag so the new file becomes visible
            finishUpdate(uri);
        } catch (Exception ex) {
            if (uri != null)
                delete(uri);
            // A null return tells the caller nothing was saved.
            uri = null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Uses a MIME type derived from the extension and the music file kind.
     */
    public static Pair<Uri, OutputStream> openMediaStoreStreamForLoadAudioData(String destinationFolder, String title, long duration) {
        return openMediaStoreStreamForLoadAudioData(destinationFolder, title, duration, null, 0);
    }

    public static Pair<Uri, OutputStream> openMediaStoreStreamForLoadAudioData(String destinationFolder, String title, long duration, String mimeType, int fileKind) {
        String newFileName = title;
        // Last external volume other than the primary one, if any
        String secondaryVolume = null;
        // Keeps the last non-primary volume listed, so with several removable volumes only that
        // one can be matched below.
        for (String name : MediaStore.getExternalVolumeNames(RingtoneApplication.getApplicationInstance()))
            if (!name.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY))
                secondaryVolume = name;
        String volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        String destination;
        if (fileKind == FILE_KIND_MUSIC) {

            // Example: "/storage/emulated/0/Podcasts" becomes "Music/Podcasts/". A folder that
            // already starts with "Music" keeps its path, and it ends with "/", like the fixed
            // destinations below and the relative paths the media store keeps.
            if (destinationFolder != null && !destinationFolder.isEmpty()) {
                // A folder under neither prefix is kept as written and only gets the Music prefix
                // and trailing slash.
                if (secondaryVolume != null && destinationFolder.contains(secondaryVolume)) {
                    destination = destinationFolder.replace("/storage/" + secondaryVolume + "/", "");
                    volumeName = secondaryVolume;
                } else {
                    destination = destinationFolder.replace("/storage/emulated/0/", "");
                    volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY;
                }
                Utils.logForDebug("AAAA", "destination1 " + destination + "   " + Environment.DIRECTORY_MUSIC);
                if (!destination.startsWith(Environment.DIRECTORY_MUSIC))
                    destination = Environment.DIRECTORY_MUSIC + "/" + destination;
                if (!destination.endsWith("/"))
                    destination += "/";
            } else {
                // Every fixed destination ends with a separator so it matches the RELATIVE_PATH
                // values read back from the media store.
                destination = Environment.DIRECTORY_MUSIC + File.separator;
            }
        } else if (fileKind == FILE_KIND_ALARM) {
            destination = Environment.DIRECTORY_ALARMS + File.separator;
        } else if (fileKind == FILE_KIND_NOTIFICATION) {
            destination = Environment.DIRECTORY_NOTIFICATIONS + File.separator;
        } else if (fileKind == FILE_KIND_RINGTONE) {
            destination = Environment.DIRECTORY_RINGTONES + File.separator;
        } else {
            destination = Environment.DIRECTORY_MUSIC + File.separator;
        }
        Uri uri;
        ContentResolver resolver = RingtoneApplication.getApplicationInstance().getContentResolver();

        // Reads every audio row on external storage and keeps the display names already in the
        // same volume and folder, to detect name clashes.
        String[] projection = {MediaStore.Audio.Media.VOLUME_NAME, MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME};
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null, null, null);
        List<String> filenames = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst())
            while (!cursor.isAfterLast()) {
                String volume = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.VOLUME_NAME));
                String relativePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH));
                // Exact string comparison, so the trailing slash on destination is needed for a
                // match.
                if (volume.equals(volumeName) && relativePath.equals(destination)) {
                    filenames.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
                }
                cursor.moveToNext();
            }
        if (cursor != null)
            cursor.close();

        // A clash appends a counter before the extension: "song.mp3" becomes "song(1).mp3", then
        // "song(2).mp3", until the name is free. A clashing title without a dot makes substring
        // throw.
        if (filenames.contains(title)) {
            //this can be another file with same name,just rename
            int loop = 0;
            while (filenames.contains(newFileName)) {
                newFileName = title.substring(0, title.lastIndexOf("."));
                newFileName += "(" + (++loop) + ")" + title.substring(title.lastIndexOf("."));
            }
        }

        Uri contentUri =
                MediaStore.Audio.Media.getContentUri(volumeName);
        //Create the file
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                newFileName);
        // Example: "track.m4a" gives "audio/m4a"; a title without a dot gives "audio/" plus the
        // whole title.
        if (mimeType == null) mimeType = "audio/" + title.substring(title.lastIndexOf(".") + 1);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                mimeType);
        // The pending flag keeps the file hidden from other apps until finishUpdate sets it back
        // to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // A zero duration leaves the column for the media store to fill.
        if (duration != 0)
            values.put(MediaStore.Audio.Media.DURATION, duration);

        values.put(MediaStore.Audio.Media.RELATIVE_PATH, destination);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, fileKind == FILE_KIND_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, fileKind == FILE_KIND_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, fileKind == FILE_KIND_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, fileKind == FILE_KIND_MUSIC);
        // May return null, which makes the stream open below fail and leaves os null.
        uri = resolver.insert(contentUri, values);
//after getting the file back start output stream
        OutputStream os = null;
        try {
            // Failures are swallowed and reported only through a null stream; the caller owns the
            // returned stream and must close it and call finishUpdate or delete.
            os = resolver.openOutputStream(uri, "w");
        } catch (Exception ex) {

        }
        return new Pair<>(uri, os);
    }

    /**
     * Clearing the pending flag publishes the file to other apps.
     */
    public static void finishUpdate(Uri uri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        RingtoneApplication.getApplicationInstance().getContentResolver().update(uri, values, null, null);
    }

    public static void delete(Uri uri) {
        ContentResolver resolver = RingtoneApplication.getApplicationInstance().getContentResolver();
        resolver.delete(uri, null, null);
    }

    /**
     * Returns (0, 0) when the query gives no cursor or no row for the id; DATE_MODIFIED is as
     * stored by the media store.
     */
    public static Pair<Long, Long> getTrackSizeAndModifdiedDate(long id) {
        long size = 0L;
        long modifiedDate = 0L;
        Cursor cursor = RingtoneApplication.getApplicationInstance().getContentResolver().query(Utils.getUri(id), new String[]{MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED}, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            modifiedDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
        }
        if (cursor != null)
            cursor.close();
        return new Pair<>(size, modifiedDate);
    }
}
