/*
 * Base for tag editors. A subclass binds a song through one of the setSong* methods and implements
 * the field readers and saveNewTagsToMetaData. The final save helpers here forward the track's
 * current album, artist and name, replacing only the field being saved. Outcomes are int codes:
 * EDIT_SUCCESS, ERROR_TAG_EDIT or ERROR_ASK_URI_TREE_PERMISSION. Each save helper appends a short
 * marker to the shared sb before delegating. After a write, updateTrackInfoInMediaStore copies the
 * new names into the Track and asks the media scanner to rescan its file.
 */
package com.mp3.music.player.invenio.tageditor;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.utils.Utils;

public abstract class AbstractTagEditor {
    public static final int EDIT_SUCCESS = 3;
    public static final int ERROR_ASK_URI_TREE_PERMISSION = 1;
    public static final int ERROR_TAG_EDIT = 2;
    public final String CAN_NOT_READ = "Can't read field";
    protected final String TAG = getClass().getSimpleName();
    protected final String PREFIX = "prefix";
    protected final String EXTENSION = "extension";
    protected final String TEMP_FILE = "/tempfile";
    private final String EMPTY = "";
    /**
     * Shared per editor: every save helper appends to it and nothing here clears it, so markers
     * accumulate across calls.
     */
    protected StringBuilder sb = new StringBuilder();

    /**
     * Non-final default that reports ERROR_TAG_EDIT unless a subclass overrides it.
     */
    public int setSongUri(Uri finalUri) {
        return ERROR_TAG_EDIT;
    }

    public abstract int setSongPathIgnoreExtension(String compareTarget);


    /**
     * Same default as setSongUri: ERROR_TAG_EDIT unless overridden.
     */
    public int setSongPath(String songPath) {
        return ERROR_TAG_EDIT;
    }

    public abstract String getGenre() throws Exception;

    public abstract String getComposer() throws Exception;

    public abstract String getAlbumArtist() throws Exception;

    public abstract String getArtist() throws Exception;

    public abstract String getAlbum() throws Exception;

    public abstract String getTitle() throws Exception;

    public abstract String getLyrics() throws Exception;

    public abstract Bitmap getArtwork(String coverPath) throws Exception;


    /**
     * The cover is the only new value; composer, album artist, genre and lyrics go out as EMPTY.
     */
    public int saveBitmap(Track track, Bitmap cover)
            throws Exception {
        sb.append("sb: ");
        return saveNewTagsToMetaData(track, track.album, track.artist,
                EMPTY, track.getName(), EMPTY, EMPTY, EMPTY, cover);
    }

    public final int saveTrackChanges(Track track)
            throws Exception {
        sb.append("stch: ");
        // Rewrites the track's own album, artist and name, with null artwork.
        return saveNewTagsToMetaData(track, track.album, track.artist,
                EMPTY, track.getName(), EMPTY, EMPTY, EMPTY, null);
    }

    public final int saveTrackName(Track track, String newName)
            throws Exception {
        sb.append("stn: ");
        // Only the title differs from the track's current values.
        return saveNewTagsToMetaData(track, track.album, track.artist,
                EMPTY, newName, EMPTY, EMPTY, EMPTY, null);
    }

    public final int saveLyrics(Track track, String lyrics)
            throws Exception {
        sb.append("sl: ");
        // Lyrics are the only replaced field, and the cover stays null.
        return saveNewTagsToMetaData(track, track.album, track.artist,
                EMPTY, track.getName(), EMPTY, EMPTY, lyrics, null);
    }

    public abstract int saveNewTagsToMetaData(Track track, String albumName, String artistName, String composer,
                                              String trackName, String albumArtist, String genre,
                                              String lyrics, Bitmap artwork) throws Exception;

    protected void updateTrackInfoInMediaStore(Track track, String albumName, String artistName, String trackName) {
        // A null track makes the whole method a no-op, including the rescan.
        if (track != null) {
            // The album id is recomputed only when the album text changed, while the artist id
            // below is recomputed on every call.
            if (!track.album.equals(albumName)) {
                track.album = albumName;
                track.albumID = Utils.getLongIdFromString(track.album);
            }
            track.artist = artistName;
            track.artistID = Utils.getLongIdFromString(track.artist);
            track.setName(trackName);
            // Null MIME types and a null callback: the scan runs asynchronously and nothing is
            // notified when it finishes.
            MediaScannerConnection.scanFile(RingtoneApplication.getApplicationInstance(),
                    new String[]{track.getPath()},
                    null,
                    null);
        }
    }
}
