/*
 * Reads and writes song tags with jaudiotagger for the tag editor. Opening a song by path or by
 * content Uri first calls release, so one editor holds at most one song: audioFile with either
 * songPath or songUri, plus tempFile for a cache copy. Getters read from audioFile;
 * saveNewTagsToMetaData reopens the song itself, sets the non-empty fields, commits, copies a
 * cache copy back to its Uri and updates the MediaStore entry.
 */
package com.mp3.music.player.invenio.tageditor.factory;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.tageditor.AbstractTagEditor;
import com.mp3.music.player.invenio.utils.Utils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.PictureTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tag editor on jaudiotagger. A song reached through a content Uri (API 30+, or a file on the SD
 * card written through the granted tree) is read from a copy in the cache folder; a save edits the
 * copy, writes it back to the Uri and deletes it.
 */
class JAudioTagEditor extends AbstractTagEditor {

    /**
     * Null until a song opens successfully; getAudioFile throws CAN_NOT_READ while it is null.
     */
    private AudioFile audioFile;
    private String songPath;
    /**
     * Set only when the song was opened from a Uri; the save step uses it to decide whether to
     * write a copy back.
     */
    private Uri songUri;
    /**
     * Cache copy of a Uri song; each release deletes it.
     */
    private File tempFile;

    @Override
    public int setSongPath(String songPath) {
        return open(songPath, false);
    }

    @Override
    public int setSongPathIgnoreExtension(String compareTarget) {
        return open(compareTarget, true);
    }

    private int open(String path, boolean ignoreExtension) {
        // Dropping the earlier song first also deletes a cache copy still left from it.
        release();
        try {
            File file = new File(path);
            // readMagic detects the format from the file's contents, for files whose extension
            // does not match it.
            audioFile = ignoreExtension ? AudioFileIO.readMagic(file) : AudioFileIO.read(file);
            songPath = path;
            return EDIT_SUCCESS;
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
            return ERROR_TAG_EDIT;
        }
    }

    /**
     * The tags are read into memory, so the copy goes at once.
     */
    @Override
    public int setSongUri(Uri finalUri) {
        int code = copyAndOpen(finalUri);
        if (tempFile != null) {
            tempFile.delete();
        }
        return code;
    }

    private int copyAndOpen(Uri finalUri) {
        release();
        RingtoneApplication app = RingtoneApplication.getApplicationInstance();
        try {
            // The copy lives in a TEMP_FILE folder under the cache directory, created if missing;
            // createTempFile gives each copy a unique name.
            File dir = new File(app.getCacheDir().getPath() + TEMP_FILE);
            dir.mkdirs();
            tempFile = File.createTempFile(PREFIX, EXTENSION, dir);
            // copy closes both streams, so the temp file is complete before jaudiotagger reads it
            // by content, since its name carries EXTENSION rather than the song's own.
            copy(app.getContentResolver().openInputStream(finalUri), new FileOutputStream(tempFile));
            audioFile = AudioFileIO.readMagic(tempFile);
            songUri = finalUri;
            return EDIT_SUCCESS;
        } catch (SecurityException e) {
            Utils.printStackTraceOnlyForDebug(e);
            return ERROR_ASK_URI_TREE_PERMISSION;
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
            return ERROR_TAG_EDIT;
        }
    }

    private void release() {
        if (tempFile != null) {
            tempFile.delete();
        }
        audioFile = null;
        songPath = null;
        songUri = null;
        tempFile = null;
    }

    private AudioFile getAudioFile() throws Exception {
        if (audioFile == null) {
            throw new Exception(CAN_NOT_READ);
        }
        return audioFile;
    }

    private String getField(FieldKey key) throws Exception {
        Tag tag = getAudioFile().getTag();
        // A file with no tag gives an empty string rather than an error.
        return tag == null ? "" : tag.getFirst(key);
    }

    @Override
    public String getGenre() throws Exception {
        return getField(FieldKey.GENRE);
    }

    @Override
    public String getComposer() throws Exception {
        return getField(FieldKey.COMPOSER);
    }

    @Override
    public String getAlbumArtist() throws Exception {
        return getField(FieldKey.ALBUM_ARTIST);
    }

    @Override
    public String getArtist() throws Exception {
        return getField(FieldKey.ARTIST);
    }

    @Override
    public String getAlbum() throws Exception {
        return getField(FieldKey.ALBUM);
    }

    @Override
    public String getTitle() throws Exception {
        return getField(FieldKey.TITLE);
    }

    @Override
    public String getLyrics() throws Exception {
        return getField(FieldKey.LYRICS);
    }

    /**
     * The first embedded picture, or null when the song has none.
     */
    @Override
    public Bitmap getArtwork(String coverPath) throws Exception {
        Tag tag = getAudioFile().getTag();
        Artwork artwork = tag == null ? null : tag.getFirstArtwork();
        if (artwork == null || artwork.getBinaryData() == null) {
            return null;
        }
        byte[] data = artwork.getBinaryData();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The track names the file to write. Empty values, Entity.NO_NAME and a null artwork leave
     * the file's own value.
     */
    @Override
    public int saveNewTagsToMetaData(Track track, String albumName, String artistName, String composer,
                                     String trackName, String albumArtist, String genre,
                                     String lyrics, Bitmap artwork) throws Exception {
        // The song is reopened here, so earlier setSongPath or setSongUri calls don't matter; when
        // Utils.isQApi is true it is read through its content Uri.
        int code = Utils.isQApi() ? copyAndOpen(Utils.getUri(track)) : setSongPath(track.getPath());
        if (code != EDIT_SUCCESS) {
            return code;
        }
        if (songUri == null && !Utils.pathIsWritable(songPath)) {
            // A path that can't be written directly (SD card) goes through the granted tree
            DocumentFile document = Utils.needDocumentPermission() ? null : Utils.getDocumentFileFromTree(songPath);
            if (document == null || !document.isFile()) {
                return ERROR_ASK_URI_TREE_PERMISSION;
            }
            // copyAndOpen releases the path-opened song, so songUri is now set and the edited copy
            // is written back through the document Uri below.
            code = copyAndOpen(document.getUri());
            if (code != EDIT_SUCCESS) {
                return code;
            }
        }
        // Creates a tag of the file's default type when the file has none, so a song without tags
        // can still be written.
        Tag tag = audioFile.getTagAndConvertOrCreateAndSetDefault();
        setField(tag, FieldKey.ALBUM, albumName);
        setField(tag, FieldKey.ARTIST, artistName);
        setField(tag, FieldKey.TITLE, trackName);
        setField(tag, FieldKey.COMPOSER, composer);
        setField(tag, FieldKey.ALBUM_ARTIST, albumArtist);
        setField(tag, FieldKey.GENRE, genre);
        setField(tag, FieldKey.LYRICS, lyrics);
        if (artwork != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            artwork.compress(Bitmap.CompressFormat.JPEG, 100, out);
            AndroidArtwork cover = new AndroidArtwork();
            cover.setBinaryData(out.toByteArray());
            cover.setMimeType("image/jpeg");
            cover.setDescription("");
            cover.setPictureType(PictureTypes.DEFAULT_ID);
            // Old pictures are removed first so the new cover replaces them instead of being added
            // beside them.
            tag.deleteArtworkField();
            tag.setField(cover);
        }
        // Writes the tag into audioFile's file: the original for a writable path, the cache copy
        // otherwise.
        audioFile.commit();
        if (songUri != null) {
            ContentResolver resolver = RingtoneApplication.getApplicationInstance().getContentResolver();
            OutputStream out;
            try {
                // Mode "wt" truncates the target, so a shorter edited file leaves no bytes of the
                // old one behind.
                out = resolver.openOutputStream(songUri, "wt");
            } catch (SecurityException e) {
                Utils.printStackTraceOnlyForDebug(e);
                return ERROR_ASK_URI_TREE_PERMISSION;
            }
            // The edited copy is streamed over the original, then removed from the cache.
            copy(new FileInputStream(audioFile.getFile()), out);
            tempFile.delete();
        }
        // Names are read back from the tag, so fields left unchanged report the file's value; an
        // empty one becomes Entity.NO_NAME.
        updateTrackInfoInMediaStore(track, getName(tag, FieldKey.ALBUM), getName(tag, FieldKey.ARTIST),
                getName(tag, FieldKey.TITLE));
        return EDIT_SUCCESS;
    }

    private void setField(Tag tag, FieldKey key, String value) throws Exception {
        // For example null, "" and "   " are skipped, as is Entity.NO_NAME, so the file keeps its
        // existing value.
        if (value != null && !value.trim().isEmpty() && !value.equals(Entity.NO_NAME)) {
            tag.setField(key, value);
        }
    }

    private String getName(Tag tag, FieldKey key) {
        String value = tag.getFirst(key);
        return value.isEmpty() ? Entity.NO_NAME : value;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            // Copies in 8 KB chunks; the finally block closes both streams even when a read or
            // write fails.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
