package com.mp3.music.player.invenio.tageditor;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.tageditor.factory.TagEditorFactory;
import com.mp3.music.player.invenio.utils.Utils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The jaudiotagger editor's rules for what a save leaves of the file's own values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagEditorRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void emptyOptionalFieldsAndNoCoverLeaveTheFilesValues() throws Exception {
        File song = TestMusic.track(folder.getRoot(), "a.mp3", "Song", "Band", "Record");
        byte[] cover = png();
        AudioFile audio = AudioFileIO.read(song);
        Tag tag = audio.getTag();
        tag.setField(FieldKey.COMPOSER, "Composer");
        tag.setField(FieldKey.ALBUM_ARTIST, "Album Band");
        tag.setField(FieldKey.GENRE, "Rock");
        tag.setField(FieldKey.LYRICS, "la la la");
        AndroidArtwork artwork = new AndroidArtwork();
        artwork.setBinaryData(cover);
        artwork.setMimeType("image/png");
        artwork.setPictureType(3);
        artwork.setDescription("");
        tag.setField(artwork);
        audio.commit();
        TestMusic.mediaStore(folder.getRoot());
        Track track = track(song);

        // a rename writes the new title and empty composer, album artist, genre and lyrics
        int code = TagEditorFactory.getTagEditorInstance().saveTrackName(track, "Renamed");

        assertEquals(AbstractTagEditor.EDIT_SUCCESS, code);
        tag = AudioFileIO.read(song).getTag();
        assertEquals("Renamed", tag.getFirst(FieldKey.TITLE));
        assertEquals("Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Record", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Composer", tag.getFirst(FieldKey.COMPOSER));
        assertEquals("Album Band", tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("Rock", tag.getFirst(FieldKey.GENRE));
        assertEquals("la la la", tag.getFirst(FieldKey.LYRICS));
        assertArrayEquals(cover, tag.getFirstArtwork().getBinaryData());
        assertEquals("Renamed", track.getName());
    }

    private Track track(File song) {
        long id = ContentUris.parseId(Utils.getUri(song.getAbsolutePath()));
        LocalTrack track = new LocalTrack(id, "Song", song.getAbsolutePath());
        track.artist = "Band";
        track.album = "Record";
        return track;
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
